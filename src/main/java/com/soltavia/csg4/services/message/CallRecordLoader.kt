/*
 * Builds a query of call records joined with conversation, contact and profile picture data, and
 * maps each row to a CsgCallRecord. buildQuery picks either one call by id or a name filter, sorts
 * newest first and adds optional paging. mapRow reads columns by the alias names of the same
 * properties, so the selected columns and the mapped fields must stay in step.
 */
package com.soltavia.csg4.services.message

import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.services.call.CsgCallDirection
import com.soltavia.csg4.services.call.CsgCallRecord
import com.soltavia.csg4.services.call.CsgDisconnectCause
import com.soltavia.csg4.services.database.CsgAbstractLoader
import com.soltavia.csg4.typed_query.TypedQuery
import com.soltavia.csg4.utils.CsgSqlUtils
import com.prireto.sc3.storage.dao.DbCall
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbContactProfileCard
import com.prireto.sc3.storage.dao.DbContactProfilePicture
import com.prireto.sc3.storage.dao.DbConversation
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import java.util.Date

/**
 * A non-null callId overrides filterString, an empty filterString adds no condition, and a null
 * limit or offset leaves that paging step out.
 */
class CallRecordLoader(
    database: SQLiteDatabase,
    val offset : Int? = null,
    val limit : Int? = null,
    val filterString : String = "",
    val callId : Long? = null
) : CsgAbstractLoader<CsgCallRecord>(database) {

    /**
     * Shared by the filter condition and by mapRow, so the name that is filtered on is the same
     * one that is read back by alias.
     */
    val nameProperty = CsgSqlUtils.nameProperty

    override fun buildQuery(): String =
        TypedQuery {
            selectAll(
                DbCall.ID,
                DbCall.INCOMING,
                DbCall.TIMESTAMP_SERVER,
                DbCall.DISCONNECT_CAUSE,
                DbContactProfilePicture.ProfileImageUri,
                DbContactProfilePicture.ProfileImageKeyMaterial,
                DbContact.uidProperty,
                DbContact.idProperty
            )
            setExtraSelect(CsgSqlUtils.getContactNameSqlAlt())
            from(DbCall::class)
            // each join is made on the given foreign key property
            innerJoin(DbConversation::class).property = DbCall.CONVERSATION_ID
            // The conversation join is inner, so calls without a matching conversation are
            // dropped. These left joins keep calls that lack a contact, card or picture, and those
            // columns come back null.
            leftJoin(DbContact::class).property = DbConversation.ContactId
            leftJoin(DbContactProfileCard::class).property = DbContact.profileCardIdProperty
            leftJoin(DbContactProfilePicture::class).property = DbContact.profilePictureIdProperty
            if (callId != null) {
                where(createCondition(DbCall.ID.equalTo(callId)))
            } else if (filterString.isNotEmpty()) {
                // names starting with the filter, or with a word starting with it
                val nameCondition = createCondition(nameProperty.like("$filterString%"))
                // With filter "an", "Anna Lee" matches the first pattern and "Joan Anders" matches
                // only the second pattern.
                nameCondition.addOrComparison(nameProperty.like("% $filterString%"))
                where(nameCondition)
            }

            // Descending server timestamp puts the newest call first.
            orderBy(DbCall.TIMESTAMP_SERVER).ascending = false

            // Each step applies only when non-null; for example, limit 20 with offset 40 returns
            // the third page of 20.
            limit?.let {
                limit(limit)
            }
            offset?.let {
                offset(it)
            }
        }.toString()

    /**
     * Every field uses !!, except the avatar key material and URI, which may be null when no
     * profile picture joined.
     */
    override fun mapRow(cursor: Cursor): CsgCallRecord =
        CsgCallRecord(
            id = ViewGroupUtilsApi14.c(cursor, DbCall.ID.aliasName)!!,
            name = ViewGroupUtilsApi14.d(cursor, nameProperty.aliasName)!!,
            direction = (ViewGroupUtilsApi14.b(cursor, DbCall.INCOMING.aliasName)?.let {
                // An incoming value of 1 means incoming; any other value, or a null column, gives
                // outgoing.
                if (it == 1)
                    CsgCallDirection.INCOMING
                else
                    CsgCallDirection.OUTGOING
            } ?: CsgCallDirection.OUTGOING),
            timestamp = Date(ViewGroupUtilsApi14.c(cursor, DbCall.TIMESTAMP_SERVER.aliasName)!!),
            status = CsgDisconnectCause.findByCode(ViewGroupUtilsApi14.b(cursor, DbCall.DISCONNECT_CAUSE.aliasName)!!),
            avatarKeyMaterial = ViewGroupUtilsApi14.a(cursor, DbContactProfilePicture.ProfileImageKeyMaterial.aliasName),
            avatarUri = ViewGroupUtilsApi14.d(cursor, DbContactProfilePicture.ProfileImageUri.aliasName),
            contactUid = ViewGroupUtilsApi14.d(cursor, DbContact.uidProperty.aliasName)!!,
            contactId = ViewGroupUtilsApi14.c(cursor, DbContact.idProperty.aliasName)!!
        )
}
