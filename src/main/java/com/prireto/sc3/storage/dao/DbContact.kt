/*
 * Represents one DB_CONTACT row and the records linked to it, loaded through the attached
 * DaoSession. A profile card and a profile picture are loaded lazily by id, and lists of keys and
 * aliases are queried lazily by this contact's id. The to-one caches store the id they were loaded
 * for and reload when that id field changes. The to-many lists are filled once and are only
 * queried again after a reset call. contactStatus also serves as a bit field that setFlagBits
 * edits, and ordering between contacts is delegated to the repository's mapped contact objects.
 */
package com.prireto.sc3.storage.dao

import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.contact.CsgContactOrigin
import com.soltavia.csg4.typed_query.SqlProperty
import com.prireto.sc3.storage.repository.ContactRepositoryImpl
import de.greenrobot.dao.DaoException
import java.io.Serializable
import java.util.Date

/**
 * Entity mapped to table "DB_CONTACT".
 */
class DbContact(

        @JvmField var id: Long? = null,
        @JvmField var uid: String? = null,
        @JvmField var origin: Int = 0,
        @JvmField var timestampCreated: Date? = null,
        @JvmField var options: Int? = null,
        @JvmField var contactStatus: Int = 0,
        @JvmField var notificationsEnabled: Boolean = false,
        @JvmField var contactDirection: String? = null,
        @JvmField var profileCardId: Long = 0,
        @JvmField var profilePictureId: Long = 0) : Serializable, Comparable<Any> {

    /**
     * Each property's first argument is the field's position in the primary constructor. Columns
     * such as origin, timestampCreated and options have no property here.
     */
    companion object {

        @JvmField
        val idProperty: SqlProperty = SqlProperty(0, Long::class.javaObjectType, "id", true, "_id", "DB_CONTACT")

        @JvmField
        val uidProperty: SqlProperty = SqlProperty(1, String::class.java, "uid", false, "UID", "DB_CONTACT")

        @JvmField
        val contactStatusProperty: SqlProperty = SqlProperty(5, Int::class.java, "contactStatus", false, "CONTACT_STATUS", "DB_CONTACT")

        @JvmField
        val notificationsEnabledProperty: SqlProperty = SqlProperty(6, Boolean::class.java, "notificationsEnabled", false, "NOTIFICATIONS_ENABLED", "DB_CONTACT")

        @JvmField
        val contactDirectionProperty: SqlProperty = SqlProperty(7, String::class.java, "contactDirection", false, "CONTACT_DIRECTION", "DB_CONTACT")

        @JvmField
        val profileCardIdProperty: SqlProperty = SqlProperty(8, Long::class.java, "profileCardId", false, "PROFILE_CARD_ID", "DB_CONTACT")

        @JvmField
        val profilePictureIdProperty: SqlProperty = SqlProperty(9, Long::class.java, "profilePictureId", false, "PROFILE_PICTURE_ID", "DB_CONTACT")

    }


    /** Used for active entity operations.  */
    @kotlin.jvm.Transient @JvmField var daoSession: DaoSession? = null


    /**
     * Cache for getProfileCard. profileCardKey is the profileCardId the card was loaded or set
     * for, and it is null before first use.
     */
    @JvmField var profileCard: DbContactProfileCard? = null
    @JvmField var profileCardKey: Long? = null


    @JvmField var profilePicture: DbContactProfilePicture? = null
    @JvmField var profilePictureKey: Long? = null


    /**
     * Null means not yet loaded. getKeys and getAliases fill these lists, and resetKeys and
     * resetAliases set them back to null.
     */
    @JvmField var keys: MutableList<DbContactKey>? = null
    @JvmField var aliases: MutableList<DbContactAlias>? = null


    /** Replaces the bits of [contactStatus] selected by [mask] with those of [value]. */
    fun setFlagBits(value: Int, mask: Int) {
        // Example: with contactStatus 0b1010, mask 0b0110 and value 0b0100, 0b1010 and 0b1001
        // gives 0b1000, and or-ing with 0b0100 gives 0b1100. Bits outside the mask are kept, and
        // bits of value outside the mask are ignored.
        contactStatus = contactStatus and mask.inv() or (value and mask)
    }


    fun getProfileCardId(): Long {
        return this.profileCardId
    }

    fun getProfilePictureId(): Long {
        return this.profilePictureId
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     */
    fun getKeys(): MutableList<DbContactKey>? {
        if (keys == null) {
            val session = daoSession ?: throw DaoException("Entity is detached from DAO context")
            var dao = session.contactKeyDao
            // Needs a saved contact: a null id throws NullPointerException before any query runs.
            val keysNew = dao.queryByContactId(id!!)
            synchronized(this) {
                // Checked again under the lock so that if two threads race, the first list stored
                // is kept and the other query result is dropped.
                if (keys == null) {
                    keys = keysNew
                }
            }
        }
        return keys
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     */
    fun getAliases(): MutableList<DbContactAlias>? {
        if (aliases == null) {
            val session = daoSession ?: throw DaoException("Entity is detached from DAO context")
            var dao = session.contactAliasDao
            val aliasesNew = dao.findByContactId(id!!)
            synchronized(this) {
                if (aliases == null) {
                    aliases = aliasesNew
                }
            }
        }
        return aliases
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    @Synchronized fun resetKeys() {
        keys = null
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    @Synchronized fun resetAliases() {
        aliases = null
    }

    fun findKey(coreIdentifier: String?): DbContactKey? {
        // Clears the cached list so each call queries the keys again instead of relying on an
        // earlier result.
        resetKeys()
        for (key in getKeys()!!) {
            // A stored key with a null coreIdentifier throws here. A null argument never matches a
            // non-null coreIdentifier, so it returns null.
            if (key.coreIdentifier!! == coreIdentifier)
                return key
        }
        return null
    }

    override fun compareTo(other: Any): Int {
        // Throws ClassCastException for any argument that is not a DbContact, and also if the
        // provider's repository is not a ContactRepositoryImpl. The order is whatever compareWith
        // returns for the two mapped contacts.
        val contact = other as DbContact
        val repository = CsgProvider.contactRepository as ContactRepositoryImpl
        return repository.mapContact(this).compareWith(repository.mapContact(contact))
    }

    /** To-one relationship, resolved on first access.  */
    fun getProfileCard(): DbContactProfileCard? {
        val __key = this.profileCardId
        // profileCardId is a non-null Long, so it is compared with the cached key, and a change
        // such as from 3 to 5 forces a fresh load.
        if (profileCardKey == null || profileCardKey != __key) {
            val session = daoSession ?: throw DaoException("Entity is detached from DAO context")
            var dao = session.contactProfileCardDao
            val profileCardNew = dao.`load`(__key)
            synchronized(this) {
                profileCard = profileCardNew
                profileCardKey = __key
            }
        }
        return profileCard
    }

    fun setProfileCard(profileCard: DbContactProfileCard?) {
        if (profileCard == null) {
            throw DaoException("To-one property 'profileCardId' has not-null constraint; cannot set to-one to null")
        }

        synchronized(this) {
            this.profileCard = profileCard
            // A card without a saved id throws NullPointerException here. Otherwise the id and key
            // match, so the next get returns this card without a load.
            profileCardId = profileCard!!.id!!
            profileCardKey = profileCardId
        }
    }

    /** To-one relationship, resolved on first access.  */
    fun getProfilePicture(): DbContactProfilePicture? {
        val __key = this.profilePictureId
        // Uses the same caching as getProfileCard, keyed on profilePictureId.
        if (profilePictureKey == null || profilePictureKey != __key) {
            val session = daoSession ?: throw DaoException("Entity is detached from DAO context")
            var dao = session.contactProfilePictureDao
            val profilePictureNew = dao.`load`(__key)
            synchronized(this) {
                profilePicture = profilePictureNew
                profilePictureKey = __key
            }
        }
        return profilePicture
    }

    fun setProfilePicture(profilePicture: DbContactProfilePicture?) {
        if (profilePicture == null) {
            throw DaoException("To-one property 'profilePictureId' has not-null constraint; cannot set to-one to null")
        }

        synchronized(this) {
            this.profilePicture = profilePicture
            profilePictureId = profilePicture!!.id!!
            profilePictureKey = profilePictureId
        }
    }

    /**
     * Sets only uid and origin, taking the origin's defaultValue. Every other field keeps its
     * primary-constructor default, such as a null id and a contactStatus of 0.
     */
    constructor(contactUid: String? , contactOrigin: CsgContactOrigin) : this() {

        this.uid = contactUid
        this.origin = contactOrigin.defaultValue

    }
}
