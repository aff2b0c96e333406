/*
 * Keeps a process-wide list of DBInfo entries, loaded once from GlobalStorage as JSON and written
 * back whole on every save. Lookups compare an entry's key with a UUID derived from the account
 * alias and the server address. The normalised form is tried first and the raw form second.
 */
package com.soltavia.csg4.services.database

import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale
import java.util.UUID

object DBInfoStorage {
    private var dbInfos: MutableList<DBInfo>

    init
    {
        val gson = Gson()
        val stored = GlobalStorage.getString(GlobalKey.DB_INFO)

        dbInfos = mutableListOf()

        stored?.let {
            val token = object : TypeToken<List<DBInfo>>() {}
            dbInfos = gson.fromJson(it, token.type)
        }
    }

    fun findInfo(alias: String, serverUrl: String) : DBInfo?
    {
        // Normalised id first: alias "Alice " with a server of Srv/api/ after its scheme becomes
        // "alicesrvapi" before it is hashed into a name-based UUID.
        val dbInfo = dbInfos.find { it.key == buildUserId(alias, serverUrl) }
        if (null == dbInfo)
        {
            // The fallback keeps case and whitespace, so entries stored under the raw form are
            // still found.
            return dbInfos.find { it.key == buildUid(alias, serverUrl) }
        }

        return dbInfo
    }

    fun buildUserId(userAlias: String, serverUrl: String): String {
        val sequence1 = userAlias.toLowerCase(Locale.US).trim()
        val sequence2 = stripScheme(serverUrl).toLowerCase(Locale.US).trim()

        val concatSequence = "$sequence1$sequence2"

        val uuid = UUID.nameUUIDFromBytes(concatSequence.toByteArray())
        return uuid.toString()
    }

    private fun buildUid(userAlias: String, serverUrl: String): String {
        val buffer = StringBuilder(userAlias)

        val serverUrlNoScheme = stripScheme(serverUrl)
        buffer.append(serverUrlNoScheme)

        val uuid = UUID.nameUUIDFromBytes(buffer.toString().toByteArray())
        return uuid.toString()
    }

    private fun stripScheme(serverUrl: String): String {
        // Every slash is removed, not only the trailing one, so path segments merge into the host
        // text.
        return serverUrl.replace("http://", "")
            .replace("https://", "")
            .replace("/", "")
    }

    fun saveInfo(dbInfo: DBInfo)
    {
        // Matching is by uid, not by key: an existing entry with the same uid is dropped and the
        // new one is appended at the end.
        val findDbInfo = dbInfos.find { it.uid == dbInfo.uid }

        findDbInfo?.let {
            dbInfos.remove(findDbInfo)
        }

        dbInfos.add(dbInfo)

        val gson = Gson()
        val json = gson.toJson(dbInfos)
        GlobalStorage.setString(GlobalKey.DB_INFO, json)
    }

}
