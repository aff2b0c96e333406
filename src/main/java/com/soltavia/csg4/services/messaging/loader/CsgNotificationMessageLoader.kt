/*
 * Loads notification items from the base conversation item table for a given list of ids.
 * buildQuery selects id, creation timestamp, subtype, behalf-of user and read columns for rows
 * whose id is in idList. mapRow converts each row into a CsgNotificationMessageDTO, turning the
 * timestamp into a date and the subtype code into a DbEcsNotificationType.
 */
package com.soltavia.csg4.services.messaging.loader

import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.services.database.CsgAbstractLoader
import com.soltavia.csg4.services.messaging.dto.CsgNotificationMessageDTO
import com.soltavia.csg4.typed_query.TypedQuery
import com.soltavia.csg4.utils.CsgSqlUtils
import com.prireto.sc3.storage.dao.DbBaseConversationItem
import com.prireto.sc3.storage.dao.DbEcsNotificationType
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

internal class CsgNotificationMessageLoader(
    database: SQLiteDatabase,
    private val idList: List<Long>
) : CsgAbstractLoader<CsgNotificationMessageDTO>(database) {

    override fun mapRow(cursor: Cursor): CsgNotificationMessageDTO {
        // The !! on id, timestamp and subtype throws NullPointerException on a null value, failing
        // that row's mapping.
        val id = ViewGroupUtilsApi14.c(cursor, DbBaseConversationItem.idProperty)!!

        val timestamp = ViewGroupUtilsApi14.c(cursor, DbBaseConversationItem.timestampCreatedProperty)!!
        val timestampCreated = CsgSqlUtils.timestampToDate(timestamp)

        // Read from the same created-timestamp column as above, so timestampShown carries the same
        // date as timestampCreated.
        val timestampDate = ViewGroupUtilsApi14.c(cursor, DbBaseConversationItem.timestampCreatedProperty)!!
        val timestampShown = CsgSqlUtils.timestampToDate(timestampDate)

        val subType = ViewGroupUtilsApi14.b(cursor, DbBaseConversationItem.subTypeCodeProperty)!!
        val subTypeObject: DbEcsNotificationType = DbEcsNotificationType.getType(subType)
        // Not asserted non-null, so userId is passed to the DTO as returned.
        val userId = ViewGroupUtilsApi14.d(cursor, DbBaseConversationItem.behalfOfUidProperty)

        val read = ViewGroupUtilsApi14.b(cursor, DbBaseConversationItem.readProperty)

        // Only a read value equal to 1 sets the DTO's read flag to true.
        return CsgNotificationMessageDTO(id, timestampCreated, timestampShown, read == 1, userId, subTypeObject)
    }

    override fun buildQuery(): String {
        // Ids in idList with no matching row yield no result, and with no ORDER BY the row order
        // is not fixed.
        return TypedQuery {
            selectAll(DbBaseConversationItem.idProperty, DbBaseConversationItem.statusCodeProperty, DbBaseConversationItem.timestampCreatedProperty, DbBaseConversationItem.behalfOfUidProperty)
            selectAll(DbBaseConversationItem.subTypeCodeProperty, DbBaseConversationItem.behalfOfUidProperty, DbBaseConversationItem.readProperty)
            from(DbBaseConversationItem::class)

            where(createCondition(DbBaseConversationItem.idProperty.inList(idList)))
        }.toString()
    }
}
