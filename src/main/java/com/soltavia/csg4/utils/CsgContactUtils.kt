/*
 * Classifies contacts as support, archiver, PBX, group or self, hashes aliases, and decides
 * whether a contact is hidden. The support repository and archiver are injected lazily through the
 * Koin container borrowed from ArchiverUtils. shouldHideContact combines the other checks with
 * status flags and group membership lookups.
 */
package com.soltavia.csg4.utils

import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.archiver.Archiver
import com.soltavia.csg4.services.contact.CsgContact
import com.soltavia.csg4.services.support.CsgSupportContactRepository
import com.soltavia.csg4.services.user_details.UserDetailsImpl
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import com.prireto.sc3.groups.GroupDirectionEnum
import com.prireto.sc3.modules.group_profile.service.CsgGroupServiceImpl
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.utils.Utils
import com.prireto.sc3.webservices.messaging.structs.BehalfOf
import org.koin.core.KoinComponent
import org.koin.core.inject

object CsgContactUtils: KoinComponent {

    /**
     * Returns false when no support contact is stored, because a null id never equals contactId.
     */
    fun isSupportContact(contactId: Long): Boolean {
        val supportContactId: Long? = supportContactRepository.getSupportContact()?.id
        return supportContactId != null && supportContactId == contactId
    }

    /** The support and archiver contacts come with the user's profile; the user did not add them. */
    fun isSystemContact(uid: String): Boolean =
        uid == supportContactRepository.getSupportContact()?.uid || uid == archiver.getArchiverContactUid()

    /**
     * Matching is case-insensitive, so an alias like "Desk_PBX@host" matches, and a contact with
     * no aliases returns false.
     */
    fun isPbxContact(contact: CsgContact): Boolean {
        return contact.aliases.any {
            it.toLowerCase().contains("_pbx@") || it.toLowerCase().contains("_pbx")
        }
    }

    /**
     * A null or unknown direction also counts as bidirectional, since only the one-way mode is
     * excluded.
     */
    fun isBidirectionalGroupContact(contact: CsgContact): Boolean {
        return contact.isGroup && contact.groupDirection != GroupDirectionEnum.ONE_WAY_GROUP.mode
    }

    /**
     * The archiver counts only while archiving is enabled and its contact is not shown, but the
     * support contact always counts.
     */
    fun isSelfContact(contactId: Long): Boolean {
        val isArchiveEnabled = archiver.isArchivingEnabled()
        val isArchiverContactId = !archiver.isArchiverContactShown() && archiver.getArchiverContactId() == contactId
        return (isArchiveEnabled && isArchiverContactId) || isSupportContact(contactId)
    }

    /**
     * A null behalfOf or name gives false; lower-casing only the input makes the match
     * case-insensitive against the lowercase constant.
     */
    fun isTestBehalfOf(behalfOf: BehalfOf?): Boolean {
        return behalfOf?.name?.toLowerCase() == testAccountName
    }

    fun hashAlias(alias: String): String {
        return Utils.toHex(Utils.sha256(alias), 0, 32)
    }

    /**
     * Returns true to hide, and the first matching rule wins. The `id!!` call throws if the
     * contact has no id. With a non-empty groupId, the contact is kept when flag f is set or it is
     * a member of that group.
     */
    fun shouldHideContact(contact: DbContact, isPbxContact: Boolean, groupId: String?): Boolean {
        val contactFlags = contact.contactStatus

        if (isSupportContact(contact.id!!)) {
            return false
        }

        if (SafeParcelWriter.c(contactFlags) || SafeParcelWriter.g(contactFlags)) {
            return false
        }

        if (SafeParcelWriter.i(contactFlags)) {
            return false
        }

        if (ArchiverUtils.isArchiverContact(contact)) {
            return false
        }

        if (groupId != null && groupId.isNotEmpty()) {
            if (SafeParcelWriter.f(contactFlags)) {
                return false
            }

            // The cast throws if groupService is not a CsgGroupServiceImpl.
            val foundMember = (CsgProvider.groupService as CsgGroupServiceImpl).getGroupMembers(groupId, 0, 0).find {
                it.uid == contact.uid
            }

            return foundMember == null
        }

        if (SafeParcelWriter.f(contactFlags)) {
            if (isPbxContact) {
                return false
            }

            if (SafeParcelWriter.h(contactFlags)) {
                return false
            }

            val groupDirection = contact.contactDirection
            // A null, empty or two-way direction falls through and hides the contact. Any other
            // direction hides it only when the current user is an admin member.
            if (!groupDirection.isNullOrEmpty() && groupDirection != GroupDirectionEnum.TWO_WAY_GROUP.mode) {
                val member = CsgProvider.groupService.getGroupMember(
                    contact.uid!!,
                    (CsgProvider.userDetails as UserDetailsImpl).uid
                )
                return member != null && member.isAdmin
            }

            return true
        }

        return true
    }

    const val testAccountName = "exampleuser2"

    private val supportContactRepository: CsgSupportContactRepository by inject()

    /**
     * Because `inject()` is lazy, both injected fields resolve from this shared container on first
     * use.
     */
    override fun getKoin() = ArchiverUtils.getKoin()

    private val archiver: Archiver by inject()
}
