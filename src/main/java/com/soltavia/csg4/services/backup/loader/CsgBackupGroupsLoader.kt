/*
 * Selects group entries from DB_CONTACT, those with status bit 5 set, and maps each into a backup
 * group record. The group name comes from FIRST_NAME on the left-joined profile card. The where
 * clause is built from three field fragments in the order shown, and CsgAbstractLoader runs the
 * query and calls mapRow for each row.
 */
package com.soltavia.csg4.services.backup.loader

import androidx.transition.ViewGroupUtilsApi14

import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.backup.dto.CsgBackupGroupDTO
import com.soltavia.csg4.services.database.CsgAbstractLoader
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

internal class CsgBackupGroupsLoader(database: SQLiteDatabase) :
    CsgAbstractLoader<CsgBackupGroupDTO>(database) {

    /**
     * Bit 5 (value 32) must be set: status 33 matches and 1 does not. This is the inverse of the
     * contacts loader's test, so no row appears in both exports.
     */
    private val groupFilter = "CONTACT_STATUS & (1<<5) != 0"
    /**
     * Fixed at construction, and empty when CsgProvider.excludedContact is null.
     */
    private val selfExclusion: String =
        if (CsgProvider.excludedContact != null) "AND ID != ${CsgProvider.excludedContact}" else ""
    private val statusFilter = "AND CONTACT_STATUS & (1<<6) = 0 AND CONTACT_STATUS & (1<<8) = 0 "

    override fun buildQuery(): String {
        return """
        select
             DB_CONTACT._id AS ID,
             DB_CONTACT.UID as UID,
             DB_CONTACT.CONTACT_STATUS as CONTACT_STATUS,
             DB_CONTACT_PROFILE_CARD.NICKNAME as NICKNAME,
             DB_CONTACT_PROFILE_CARD.FIRST_NAME as FIRST_NAME,
             DB_CONTACT_PROFILE_CARD.INITIAL_ALIAS as INITIAL_ALIAS,
             DB_CONTACT_PROFILE_CARD.LAST_ALIAS as LAST_ALIAS
        from DB_CONTACT
        left join DB_CONTACT_PROFILE_CARD on DB_CONTACT.PROFILE_CARD_ID = DB_CONTACT_PROFILE_CARD._id
        where 
            $groupFilter 
            $selfExclusion 
            $statusFilter
        """
    }

    /**
     * Unlike the contacts loader, active also requires h to return false for the status. status
     * uses !!, so a null CONTACT_STATUS throws.
     */
    override fun mapRow(cursor: Cursor): CsgBackupGroupDTO {
        val status = ViewGroupUtilsApi14.b(cursor, "CONTACT_STATUS")!!

        // Flags derived from the CONTACT_STATUS bits
        return CsgBackupGroupDTO(
            uid = ViewGroupUtilsApi14.d(cursor, "UID"),
            initialAlias = ViewGroupUtilsApi14.d(cursor, "INITIAL_ALIAS"),
            lastAlias = ViewGroupUtilsApi14.d(cursor, "LAST_ALIAS"),
            groupName = ViewGroupUtilsApi14.d(cursor, "FIRST_NAME"),
            id = ViewGroupUtilsApi14.c(cursor, "ID")!!,
            active = !SafeParcelWriter.i(status) && !SafeParcelWriter.d(status) && !SafeParcelWriter.h(status),
            favorite = SafeParcelWriter.e(status)
        )
    }
}
