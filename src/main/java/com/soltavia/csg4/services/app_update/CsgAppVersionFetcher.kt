/*
 * Reads the version published for this app from a JSON object that maps package names to version
 * strings.
 */
package com.soltavia.csg4.services.app_update

import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.services.app_details.CsgAppDetails
import com.soltavia.csg4.services.network.CsgHttpClientHolder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import okhttp3.Response
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgAppVersionFetcher : KoinComponent {
    private val appDetails: CsgAppDetails by inject()
    private val dispatchers: CsgDispatchers by inject()
    private val httpClientHolder: CsgHttpClientHolder by inject()

    fun extractVersionFromResponse(response: Response?): CsgAppVersion? {
        // A null response or body gives null; string() reads the body, so it cannot be read again.
        val responseBody = response?.body?.string() ?: return null

        val clientsVersionsType: Type = object : TypeToken<Map<String, String>>() {}.type
        val versions = Gson().fromJson<Map<String, String>>(responseBody, clientsVersionsType)

        // If the package name has no entry, returns null; if its version string is malformed,
        // throws FedInvalidVersionFormatException.
        return versions[appDetails.packageName]?.let {
            CsgAppVersion(it)
        }
    }
}
