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

class CallRecordLoader(
    database: SQLiteDatabase,
    val offset : Int? = null,
    val limit : Int? = null,
    val filterString : String = "",
    val callId : Long? = null
) : CsgAbstractLoader(database) {

    val nameProperty = CsgSqlUtils.nameProperty

    override fun buildQuery(): String =
        TypedQuery {
            select(
                DbCall._id,
                DbCall._incoming,
                DbCall._timestampServer,
                DbCall._disconnectCause,
                DbContactProfilePicture._profileImageUri,
                DbContactProfilePicture._profileImageKeyMaterial,
                DbContact._uid,
                DbContact._id
            )
            selectExtra(CsgSqlUtils.getContactNameSqlAlt())
            from(DbCall::class)
            // each join is made on the given foreign key property
            innerJoin(DbConversation::class).onProperty = DbCall._conversationId
            leftJoin(DbContact::class).onProperty = DbConversation._contactId
            leftJoin(DbContactProfileCard::class).onProperty = DbContact._profileCardId
            leftJoin(DbContactProfilePicture::class).onProperty = DbContact._profilePictureId
            // A call id takes precedence and ignores the filter; an empty filter adds no where
            // clause and returns all calls.
            if (callId != null) {
                where(condition(DbCall._id equal callId))
            } else if (filterString.isNotEmpty()) {
                // names starting with the filter, or with a word starting with it
                val nameCondition = createCondition(nameProperty.like("$filterString%"))
                // Filter "an" matches "anna lee" and "lee anders" but not "joan".
                nameCondition.addCriterionOrClause(nameProperty.like("% $filterString%"))
                where(nameCondition)
            }

            // Newest calls come first, so offset and limit page back through history.
            orderBy(DbCall._timestampServer).ascending = false

            // Null limit or offset leaves that clause out entirely.
            limit?.let {
                limit(limit)
            }
            offset?.let {
                offset(it)
            }
        }.toString()

    /**
     * Each non-null asserted column throws NullPointerException if the row holds null there.
     */
    override fun mapRow(cursor: Cursor): CsgCallRecord =
        CsgCallRecord(
            id = ViewGroupUtilsApi14.c(cursor, DbCall._id.aliasName)!!,
            name = ViewGroupUtilsApi14.d(cursor, nameProperty.aliasName)!!,
            direction = (ViewGroupUtilsApi14.b(cursor, DbCall._incoming.aliasName)?.let {
                // Only exactly 1 counts as incoming; any other value, or null, is treated as
                // outgoing.
                if (it == 1)
                    CsgCallDirection.INCOMING
                else
                    CsgCallDirection.OUTGOING
            } ?: CsgCallDirection.OUTGOING),
            timestamp = Date(ViewGroupUtilsApi14.c(cursor, DbCall._timestampServer.aliasName)!!),
            status = CsgDisconnectCause.findByCode(ViewGroupUtilsApi14.b(cursor, DbCall._disconnectCause.aliasName)!!),
            avatarKeyMaterial = ViewGroupUtilsApi14.a(cursor, DbContactProfilePicture._profileImageKeyMaterial.aliasName),
            avatarUri = ViewGroupUtilsApi14.d(cursor, DbContactProfilePicture._profileImageUri.aliasName),
            contactUid = ViewGroupUtilsApi14.d(cursor, DbContact._uid.aliasName)!!,
            contactId = ViewGroupUtilsApi14.c(cursor, DbContact._id.aliasName)!!
        )
}
