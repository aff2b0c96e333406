/*
 * Selects individual contacts, not groups, for backup and maps each into a contact record with
 * active and favorite flags taken from CONTACT_STATUS. The where clause is assembled from three
 * fragments held in fields. The profile card is left-joined, so a contact without one still
 * appears, with null name fields. CsgAbstractLoader runs buildQuery and calls mapRow for each row.
 */
package com.soltavia.csg4.services.backup.loader

import androidx.transition.ViewGroupUtilsApi14

import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.backup.dto.CsgBackupContactDTO
import com.soltavia.csg4.services.database.CsgAbstractLoader
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

internal class CsgBackupContactsLoader(database: SQLiteDatabase) :
    CsgAbstractLoader<CsgBackupContactDTO>(database) {

    /**
     * Keeps rows whose status bit 5 (value 32) is clear; the groups loader uses the opposite test.
     * This fragment must stay first in the where clause because the other two start with AND.
     */
    private val contactFilter = "CONTACT_STATUS & (1<<5) = 0"
    /**
     * Read once when the loader is built, so a later change to CsgProvider.excludedContact does
     * not affect this instance. When excludedContact is null the fragment is empty and no row is
     * excluded.
     */
    private val selfExclusion: String =
        if (CsgProvider.excludedContact != null) "AND ID != ${CsgProvider.excludedContact}" else ""
    /**
     * Drops rows with bit 6 (64) or bit 8 (256) set: status 4 passes, while 260 (256 + 4) fails.
     */
    private val statusFilter = "AND CONTACT_STATUS & (1<<6) = 0 AND CONTACT_STATUS & (1<<8) = 0 "

    override fun buildQuery(): String {
        return """
        select
             DB_CONTACT._id AS ID,
             DB_CONTACT.UID as UID,
             DB_CONTACT.CONTACT_STATUS as CONTACT_STATUS,
             DB_CONTACT_PROFILE_CARD.NICKNAME as NICKNAME,
             DB_CONTACT_PROFILE_CARD.FIRST_NAME as FIRST_NAME,
             DB_CONTACT_PROFILE_CARD.LAST_NAME as LAST_NAME,
             DB_CONTACT_PROFILE_CARD.INITIAL_ALIAS as INITIAL_ALIAS,
             DB_CONTACT_PROFILE_CARD.LAST_ALIAS as LAST_ALIAS
        from DB_CONTACT
        left join DB_CONTACT_PROFILE_CARD on DB_CONTACT.PROFILE_CARD_ID = DB_CONTACT_PROFILE_CARD._id
        where 
            $contactFilter 
            $selfExclusion 
            $statusFilter
        """
    }

    /**
     * status uses !!, so a null CONTACT_STATUS throws. active is true only when both i and d
     * return false for it.
     */
    override fun mapRow(cursor: Cursor): CsgBackupContactDTO {
        val status = ViewGroupUtilsApi14.b(cursor, "CONTACT_STATUS")!!

        // Flags derived from the CONTACT_STATUS bits
        return CsgBackupContactDTO(
            nickname = ViewGroupUtilsApi14.d(cursor, "NICKNAME"),
            firstName = ViewGroupUtilsApi14.d(cursor, "FIRST_NAME"),
            lastname = ViewGroupUtilsApi14.d(cursor, "LAST_NAME"),
            uid = ViewGroupUtilsApi14.d(cursor, "UID"),
            initialAlias = ViewGroupUtilsApi14.d(cursor, "INITIAL_ALIAS"),
            lastAlias = ViewGroupUtilsApi14.d(cursor, "LAST_ALIAS"),
            id = ViewGroupUtilsApi14.c(cursor, "ID")!!,
            active = !SafeParcelWriter.i(status) && !SafeParcelWriter.d(status),
            favorite = SafeParcelWriter.e(status)
        )
    }
}
