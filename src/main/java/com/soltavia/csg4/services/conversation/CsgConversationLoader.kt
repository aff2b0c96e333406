/*
 * Builds one SQL query for the conversations list and maps each result row to a CsgConversation.
 * buildQuery joins each conversation to its contact, optional profile card and optional profile
 * picture, adds a computed name column, then filters, sorts by newest preview and applies optional
 * limit and offset. mapRow reads the columns back by the same alias names the select produces, so
 * the two methods must change together. The archiver and support contact repository are resolved
 * through Koin on first use.
 */
package com.soltavia.csg4.services.conversation

import androidx.transition.ViewGroupUtilsApi14

import com.soltavia.csg4.services.archiver.Archiver
import com.soltavia.csg4.services.database.CsgAbstractLoader
import com.soltavia.csg4.services.support.CsgSupportContactRepository
import com.soltavia.csg4.typed_query.CustomSqlProperty
import com.soltavia.csg4.typed_query.TypedQuery
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbContactProfileCard
import com.prireto.sc3.storage.dao.DbContactProfilePicture
import com.prireto.sc3.storage.dao.DbConversation

import java.util.Date

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Loads conversations from the database with pagination support and filter support
 * - These filters are applied (hardcoded):
 *      Hidden conversations and the conversation of the support contact are excluded
 *      Names of contacts start with the filter OR if they contain a word which starts with the filter
 * - Configurable:
 *      skip (pagination) - how many values to skip
 *      limit (pagination) - how many values to return
 * Notes
 *  - Results are sorted by the preview timestamp, newest first
 */
class CsgConversationLoader(database: SQLiteDatabase, val skip: Int?, val limit: Int?, private val filterString: String) :
    CsgAbstractLoader<CsgConversation>(database), KoinComponent {

    /**
     * Refers to the computed column labelled name at the end of the CASE expression; the filter
     * and mapRow both depend on that label matching.
     */
    private val _nameProperty = CustomSqlProperty("name")

    /**
     * Koin's inject is lazy, so both dependencies are looked up the first time buildQuery touches
     * them.
     */
    private val archiver: Archiver by inject()
    private val supportContactRepository: CsgSupportContactRepository by inject()

    override fun buildQuery(): String {
        return TypedQuery {
            selectAll(
                DbConversation.Id,
                DbConversation.UnreadMessages,
                DbConversation.PreviewText,
                DbConversation.PreviewTimestamp,
                DbContactProfilePicture.ProfileImageUri,
                DbContactProfilePicture.ProfileImageKeyMaterial,
                DbContact.idProperty,
                DbContact.contactStatusProperty,
                DbContact.notificationsEnabledProperty,
                DbContactProfileCard.InitialAlias
            )
            // Picks the display name in priority order: a non-empty nickname, else "first last"
            // when both are non-empty, else the first name alone, else last_alias even when it is
            // empty, else ''. Example: nickname '', first_name 'Ana', last_name '' gives 'Ana'. A
            // conversation without a profile card has all these columns null and gets ''.
            setExtraSelect("""
                case
                    when DB_CONTACT_PROFILE_CARD.nickname is not null and DB_CONTACT_PROFILE_CARD.nickname != '' 
                        then DB_CONTACT_PROFILE_CARD.nickname
                    
                    when DB_CONTACT_PROFILE_CARD.first_name is not null and DB_CONTACT_PROFILE_CARD.first_name != '' 
                        and DB_CONTACT_PROFILE_CARD.last_name is not null and DB_CONTACT_PROFILE_CARD.last_name != ''
                        then DB_CONTACT_PROFILE_CARD.first_name || ' ' || DB_CONTACT_PROFILE_CARD.last_name
                    
                    when DB_CONTACT_PROFILE_CARD.first_name is not null and DB_CONTACT_PROFILE_CARD.first_name != '' 
                        then DB_CONTACT_PROFILE_CARD.first_name
                    
                    when DB_CONTACT_PROFILE_CARD.last_alias is not null then DB_CONTACT_PROFILE_CARD.last_alias
                    
                    else ''
                END name
                """)
            from(DbConversation::class)
            // The inner join drops conversations with no matching contact; the left joins keep
            // rows with no card or picture, leaving those columns null.
            innerJoin(DbContact::class).property = DbConversation.ContactId
            leftJoin(DbContactProfileCard::class).property = DbContact.profileCardIdProperty
            leftJoin(DbContactProfilePicture::class).property = DbContact.profilePictureIdProperty

            // Filter for hidden
            where(createCondition(DbConversation.Hidden.equalTo(0)))

            // Filter conversation of support contact
            val supportContact = supportContactRepository.getSupportContact()
            where(createCondition(DbContact.idProperty.notEqualTo(supportContact?.id)))

            // Filter out the archiver contact if archiving is enabled and that contact is not shown
            if (archiver.isArchivingEnabled() && !archiver.isArchiverContactShown()) {
                where(createCondition(DbConversation.ContactId.notEqualTo(archiver.getArchiverContactId())))
            }
            // An empty filter adds no condition, so every otherwise visible conversation is
            // returned.
            if (filterString.isNotEmpty()) {
                // Example with filter "jo": "Joan Smith" matches this pattern and "Ana Jones"
                // matches the next one, but "Majo" matches neither. SQLite's LIKE ignores ASCII
                // case by default.
                val condition = createCondition(_nameProperty.like(filterString + "%")) // This starts exactly with the filter string
                // The space in the pattern means only words after a space count; a word after a
                // hyphen does not.
                condition.addOrComparison(_nameProperty.like("% " + filterString + "%")) // This has a word which starts with the filter string
                where(condition)
            }
            // Newest preview first, so the first page holds the most recently active
            // conversations.
            orderBy(DbConversation.PreviewTimestamp).ascending = false // false == desc

            // Pagination
            limit?.let { limit(it) }
            // Offset is added only when skip is given; with both null the whole filtered list is
            // returned.
            skip?.let { offset(it) }
        }.toString()
    }

    /**
     * Every value read with !! throws NullPointerException if that column is null; name never is,
     * because the CASE ends in ''.
     */
    override fun mapRow(cursor: Cursor): CsgConversation {
        val id: Long = ViewGroupUtilsApi14.c(cursor, DbConversation.Id.aliasName)!!
        val name: String = ViewGroupUtilsApi14.d(cursor, _nameProperty.aliasName)!!
        val countUnread: Int = ViewGroupUtilsApi14.b(cursor, DbConversation.UnreadMessages.aliasName)!!
        val lastPreview: String? = ViewGroupUtilsApi14.d(cursor, DbConversation.PreviewText.aliasName)
        val longDate: Long = ViewGroupUtilsApi14.c(cursor, DbConversation.PreviewTimestamp.aliasName)!!
        // The stored value is taken as milliseconds since the epoch.
        val date = Date(longDate)
        val avatarKeyMat: ByteArray? = ViewGroupUtilsApi14.a(cursor, DbContactProfilePicture.ProfileImageKeyMaterial.aliasName)
        val avatarUri: String? = ViewGroupUtilsApi14.d(cursor, DbContactProfilePicture.ProfileImageUri.aliasName)
        val contactId: Long = ViewGroupUtilsApi14.c(cursor, DbContact.idProperty.aliasName)!!
        val contactStatus: Int = ViewGroupUtilsApi14.b(cursor, DbContact.contactStatusProperty.aliasName)!!
        // Only the value 1 means notifications are on; null, 0 or any other number marks the
        // conversation muted.
        val notifEnabled: Int? = ViewGroupUtilsApi14.b(cursor, DbContact.notificationsEnabledProperty.aliasName)
        // Convert int to boolean
        val mute: Boolean = notifEnabled == null || notifEnabled != 1
        val alias: String = ViewGroupUtilsApi14.d(cursor, DbContactProfileCard.InitialAlias.aliasName)!!
        return CsgConversation(
            id = id,
            displayName = name,
            preview = lastPreview,
            isMuted = mute,
            avatarUri = avatarUri,
            avatarKeyMaterial = avatarKeyMat,
            timestamp = date,
            unreadMsg = countUnread,
            contactStatus = contactStatus,
            alias = alias,
            contactId = contactId
        )
    }
}
