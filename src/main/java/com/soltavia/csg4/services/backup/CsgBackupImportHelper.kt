/*
 * Restores backup records into the local database, one record per call. The contact and group
 * importers run first: they resolve the record's aliases through a remote lookup, create the
 * contact row and return its id (and, for groups, its uid). That id is then passed, together with
 * a conversation id, to the message, attachment, call, key-exchange and notification importers,
 * and the group uid is passed to importGroupMember. Every importer first checks the record with
 * the DTO's own validity check and returns null if it fails. It then looks for an existing row by
 * a natural key and returns that row's id, so importing the same backup again does not duplicate
 * rows. refreshConversations is meant to be called after the items are written.
 */
package com.soltavia.csg4.services.backup

import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.api.CsgAliasLookupRequestDTO
import com.soltavia.csg4.api.base.CsgApiPoster
import com.soltavia.csg4.api.base.CsgHttpMethod
import com.soltavia.csg4.api.base.RequestFailedException
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.backup.dto.CsgBackupAttachmentDTO
import com.soltavia.csg4.services.backup.dto.CsgBackupCallDTO
import com.soltavia.csg4.services.backup.dto.CsgBackupContactDTO
import com.soltavia.csg4.services.backup.dto.CsgBackupContactKeyDTO
import com.soltavia.csg4.services.backup.dto.CsgBackupGroupDTO
import com.soltavia.csg4.services.backup.dto.CsgBackupGroupMemberDTO
import com.soltavia.csg4.services.backup.dto.CsgBackupKeyExchangeDTO
import com.soltavia.csg4.services.backup.dto.CsgBackupMessageDTO
import com.soltavia.csg4.services.backup.dto.CsgBackupNotificationDTO
import com.soltavia.csg4.services.backup.dto.CsgBackupPbxExtensionDTO
import com.soltavia.csg4.services.call.CsgDisconnectCause
import com.soltavia.csg4.services.contact.CsgContactOrigin
import com.soltavia.csg4.services.database.DBManager
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.services.user_details.UserDetailsImpl
import com.soltavia.csg4.utils.CsgContactUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.prireto.sc3.conversations.ConversationsAgent
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbAttachmentDao
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbBaseConversationItem
import com.prireto.sc3.storage.dao.DbBaseConversationItemDao
import com.prireto.sc3.storage.dao.DbCall
import com.prireto.sc3.storage.dao.DbCallDao
import com.prireto.sc3.storage.dao.DbContactAlias
import com.prireto.sc3.storage.dao.DbContactDao
import com.prireto.sc3.storage.dao.DbContactKey
import com.prireto.sc3.storage.dao.DbConversationItemType
import com.prireto.sc3.storage.dao.DbGroupMember
import com.prireto.sc3.storage.dao.DbGroupMemberDao
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbKeyExchangeDao
import com.prireto.sc3.storage.dao.DbKeyExchangeType
import com.prireto.sc3.storage.dao.DbMessage
import com.prireto.sc3.storage.dao.DbMessageDao
import com.prireto.sc3.storage.dao.DbPbxExtensionDao
import com.prireto.sc3.storage.repository.ContactRepositoryImpl
import com.prireto.sc3.storage.repository.PbxExtensionRepositoryImpl
import com.prireto.sc3.utils.Utils
import com.prireto.sc3.webservices.contact.ContactQueryResponseDto
import java.util.Date
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Holds no import state between calls; every method reads and writes the shared database directly
 * through the DAOs below.
 */
class CsgBackupImportHelper: KoinComponent {

    /**
     * Resolved lazily through Koin on first use, so the Koin module must provide these types
     * before any method runs.
     */
    private val storageAgent: StorageAgent by inject()
    private val conversationsAgent: ConversationsAgent by inject()
    private val userDetails: CsgUserDetails by inject()

    /**
     * Unlike the injected fields, these are read when the helper is constructed, so the DAO
     * session must already exist at that point or the non-null assertion throws.
     */
    private val contactDao = DBManager.daoSession!!.contactDao
    private val contactKeyDao = DBManager.daoSession!!.contactKeyDao
    private val contactProfileCardDao = DBManager.daoSession!!.contactProfileCardDao
    private val contactAliasDao = DBManager.daoSession!!.contactAliasDao
    private val messageDao = DBManager.daoSession!!.messageDao
    private val attachmentDao = DBManager.daoSession!!.attachmentDao
    private val callDao = DBManager.daoSession!!.callDao
    private val keyExchangeDao = DBManager.daoSession!!.keyExchangeDao
    private val baseConversationItemDao = DBManager.daoSession!!.baseConversationItemDao
    private val pbxExtensionDao = DBManager.daoSession!!.pbxExtensionDao
    private val groupMemberDao = DBManager.daoSession!!.groupMemberDao
    private val gson = Gson()

    /**
     * Maps each hash back to the alias it came from. Equal aliases collapse into one entry, so
     * passing the same alias twice yields at most one result.
     */
    suspend fun filterValidAliases(alias: String, aliases: Array<String>): List<String> {
        // Lookup key -> original alias
        val hashedAliases = aliases.map { CsgContactUtils.hashAlias(it) to it }.toMap()
        // The lookup is sent with the current user's uid and the hashed aliases, never the plain
        // aliases. An empty alias string is hashed and sent like any other.
        val myUid = (userDetails as UserDetailsImpl).uid
        val lookupRequestDTO = CsgAliasLookupRequestDTO(myUid, hashedAliases.keys.toTypedArray(), true)
        val jsonRequest = gson.toJson(lookupRequestDTO)
        // A null response becomes a RequestFailedException. The importers do not catch it, so it
        // reaches whoever started the import.
        val result = CsgApiPoster.executeRequest(CsgHttpMethod.POST,
                CsgProvider.urlProvider.aliasLookupUrl, emptyMap(), jsonRequest)
                ?: throw RequestFailedException("Error when executing alias lookup request")
        val lookupResultTypeToken = object:
            TypeToken<Map<String, ContactQueryResponseDto>>() {
        }.type
        // The response is a map keyed by alias hash. An entry counts only when its status is 1 and
        // its contactUid equals the `alias` argument. The result keeps the order of the parsed
        // response keys, not the order of the input array, and drops any hash that was never sent.
        val lookupResult: Map<String, ContactQueryResponseDto> = gson.fromJson(result, lookupResultTypeToken)
        // Keep only the aliases that resolve to the expected uid
        val validAliases = lookupResult
            .filterValues { it.status == 1 && it.contactUid == alias }
        return validAliases.keys.mapNotNull { hashedAliases[it] }
    }

    /**
     * Returns the existing contact id when a row with this uid already exists, without calling the
     * alias lookup. Otherwise it creates the contact and returns the new id, or null when the
     * record is invalid or none of its aliases resolves to its uid.
     */
    suspend fun importContact(contactDto: CsgBackupContactDTO): Long? {
        if (!contactDto.isValid) {
            ViewGroupUtilsApi14.logDebug(this, "Invalid contact")
            return null
        }
        val query = contactDao.queryBuilder()
        query.whereCollector.add(DbContactDao.Properties.Uid.eq(contactDto.uid!!))
        query.unique()?.run {
            return id
        }
        val validAliases = filterValidAliases(contactDto.uid!!,
            arrayOf(contactDto.initialAlias!!, contactDto.lastAlias ?: ""))
        if (validAliases.isEmpty()) {
            ViewGroupUtilsApi14.logDebug(this, "Contact with no valid aliases")
            return null
        }
        // Worked flags: active=false and favorite=true give 1+16+2=19. A null active or null
        // favorite adds nothing, so 1 is the minimum.
        with((storageAgent.contactRepository as ContactRepositoryImpl)) {
            // Flag bits: 1 always set, 16 when not active, 2 when favorite
            val dbContact = createContact(
                contactDto.uid,
                validAliases.first(),
                contactDto.nickname,
                1 +
                        (if (contactDto.active == false) 16 else 0) +
                        (if (contactDto.favorite == true) 2 else 0),
                CsgContactOrigin.LOCAL_CREATION)
            // When only one alias is valid, first() and last() are the same string, so
            // initialAlias and lastAlias end up equal.
            dbContact.profileCard!!.run {
                firstName = contactDto.firstName
                lastName = contactDto.lastname
                nickname = contactDto.nickname
                initialAlias = validAliases.first()
                lastAlias = validAliases.last()
            }
            contactProfileCardDao.update(dbContact.profileCard)
            // A separate alias row is written only when two distinct aliases passed the lookup,
            // and it holds the last one.
            if (validAliases.first() != validAliases.last()) {
                contactAliasDao.insert(DbContactAlias().apply {
                    name = validAliases.last()
                    contactId = dbContact.id!!
                })
            }
            return dbContact.id
        }
    }

    /**
     * Mirrors importContact but returns the id together with the uid, which callers need for
     * importGroupMember. For an existing group, both values come from the stored row.
     */
    suspend fun importGroup(groupDto: CsgBackupGroupDTO): Pair<Long, String>? {
        if (!groupDto.isValid()) {
            ViewGroupUtilsApi14.logDebug(this, "Invalid group")
            return null
        }
        val query = contactDao.queryBuilder()
        query.whereCollector.add(DbContactDao.Properties.Uid.eq(groupDto.uid!!))
        query.unique()?.run {
            return id!! to uid!!
        }
        val validAliases = filterValidAliases(groupDto.uid!!,
            arrayOf(groupDto.initialAlias!!, groupDto.lastAlias ?: ""))
        if (validAliases.isEmpty()) {
            ViewGroupUtilsApi14.logDebug(this, "Group with no valid aliases")
            return null
        }
        // Worked flags: active=true and favorite=false give 1+32=33. The nickname argument is
        // null; the group name goes into the profile card's firstName instead.
        with((storageAgent.contactRepository as ContactRepositoryImpl)) {
            // Flag bits: 1 always set, 16 when not active, 2 when favorite, 32 for groups
            val dbContact = createContact(
                groupDto.uid,
                validAliases.first(),
                null,
                1 +
                        (if (groupDto.active == false) 16 else 0) +
                        (if (groupDto.favorite == true) 2 else 0) +
                        32,
                CsgContactOrigin.LOCAL_CREATION)
            dbContact.profileCard!!.run {
                firstName = groupDto.groupName
            }
            contactProfileCardDao.update(dbContact.profileCard)
            if (validAliases.first() != validAliases.last()) {
                contactAliasDao.insert(DbContactAlias().apply {
                    name = validAliases.last()
                    contactId = dbContact.id!!
                })
            }
            return dbContact.id!! to dbContact.uid!!
        }
    }

    /**
     * Loads and re-announces the conversation for each id so the conversation service picks up the
     * imported rows. An empty list does nothing.
     */
    fun refreshConversations(contactIdList: List<Long>) {
        contactIdList.forEach {
            CsgProvider.conversationService.notifyConversationUpdated(
                CsgProvider.conversationService.getConversation(it))
        }
    }

    /**
     * Unlike the other importers, this one has no existing-row check, so each call inserts another
     * key row. createdAt is the import time, and the key always starts unverified.
     */
    fun importContactKey(dto: CsgBackupContactKeyDTO, contactId: Long): Long? {
        if (!dto.isValid) {
            return null
        }
        val key = DbContactKey().apply {
            createdAt = Date()
            this.contactId = contactId
            coreIdentifier = dto.coreIdentifier
            coreVersion = dto.coreVersion
            keyData = Utils.base64Decode(dto.keyData)
            verified = false
        }
        return contactKeyDao.insert(key)
    }

    /**
     * Deduplicated by guid. The backup date fills both the sort and server timestamps, and the
     * message is marked read so restored history is not shown as unread.
     */
    fun importMessage(dto: CsgBackupMessageDTO,
                      contactId: Long, conversationId: Long): Long? {
        if (!dto.isValid) {
            return null
        }
        val query = messageDao.queryBuilder()
        query.whereCollector.add(DbMessageDao.Properties.Guid.eq(dto.guid!!))
        query.unique()?.run {
            return id
        }
        val message = DbMessage().apply {
            guid = dto.guid
            incoming = dto.incoming!!
            this.contactId = contactId
            this.conversationId = conversationId
            messageStatus = dto.messageStatus!!
            timestampDelivered = dto.deliveredDate
            timestampRead = dto.readDate
            timestampReceived = dto.receivedDate
            timestampSent = dto.sentDate
            timestampSort = dto.date
            timestampServer = dto.date
            type = DbConversationItemType.MESSAGE.code
            content = dto.content
            read = true
            behalfOfUid = dto.originUid
        }
        return messageDao.insert(message)
    }

    /**
     * Deduplicated by guid. The status is set to SERVER and uri to the remote location, so the
     * file itself is not restored here, only the data needed to fetch it. The thumbnail arrives
     * base64-encoded and is stored as decoded bytes.
     */
    fun importAttachment(dto: CsgBackupAttachmentDTO,
                         contactId: Long, conversationId: Long): Long? {
        if (!dto.isValid) {
            return null
        }
        val query = attachmentDao.queryBuilder()
        query.whereCollector.add(DbAttachmentDao.Properties.Guid.eq(dto.guid!!))
        (query.unique() as DbAttachment?)?.run {
            return id
        }
        val attachment = DbAttachment().apply {
            guid = dto.guid
            incoming = dto.incoming!!
            this.contactId = contactId
            this.conversationId = conversationId
            messageStatus = dto.messageStatus!!
            timestampDelivered = dto.deliveredDate
            timestampRead = dto.readDate
            timestampReceived = dto.receivedDate
            timestampSent = dto.sentDate
            timestampSort = dto.timestamp
            timestampServer = dto.timestamp
            attachmentStatus = DbAttachmentStatus.SERVER.code
            uri = dto.remoteUri
            mimeType = dto.attachmentType
            fileSize = dto.fileSize
            keyMaterial = dto.keyMaterial
            authToken = dto.authToken
            filename = dto.fileName
            thumbnail = Utils.base64Decode(dto.thumbnail)
            type = DbConversationItemType.ATTACHMENT.code
            read = true
            behalfOfUid = dto.originUid
        }
        return attachmentDao.insert(attachment)
    }

    /**
     * Calls carry no guid, so a duplicate is a row in the same conversation with the same start
     * and end times in milliseconds. Both dates must be non-null, or the assertions throw.
     */
    fun importCall(dto: CsgBackupCallDTO,
                   contactId: Long, conversationId: Long): Long? {
        if (!dto.isValid) {
            return null
        }
        val query = callDao.queryBuilder()
        query.whereCollector.add(DbCallDao.Properties.ConversationId.eq(conversationId))
        query.whereCollector.add(DbCallDao.Properties.TimestampStarted.eq(dto.startedDate!!.time))
        query.whereCollector.add(DbCallDao.Properties.TimestampEnded.eq(dto.endedDate!!.time))
        query.unique()?.run {
            return id
        }
        // The disconnect cause is looked up from the stored result code. The start time serves as
        // the sort and server timestamp.
        val call = DbCall().apply {
            type = DbConversationItemType.CALL.code
            incoming = dto.incoming!!
            this.conversationId = conversationId
            this.contactId = contactId
            setDisconnectCause(CsgDisconnectCause.findByCode(dto.result!!))
            timestampStarted = dto.startedDate
            timestampEnded = dto.endedDate
            timestampSort = dto.startedDate
            timestampServer = dto.startedDate
            read = true
        }
        return callDao.insert(call)
    }

    /**
     * Uses isComplete() rather than isValid. The fingerprint and isKeyUp must be non-null;
     * isKeyUp=true stores KEY_UP, false stores KEY_DOWN.
     */
    fun importKeyExchange(dto: CsgBackupKeyExchangeDTO,
                          contactId: Long, conversationId: Long): Long? {
        if (!dto.isComplete()) {
            return null
        }
        val query = keyExchangeDao.queryBuilder()
        query.whereCollector.add(DbKeyExchangeDao.Properties.Guid.eq(dto.guid!!))
        (query.unique() as DbKeyExchange?)?.run {
            return id
        }
        val keyExchange = DbKeyExchange().apply {
            type = DbConversationItemType.KEY_EXCHANGE.code
            guid = dto.guid
            incoming = dto.incoming!!
            this.contactId = contactId
            this.conversationId = conversationId
            messageStatus = dto.messageStatus!!
            fingerprint = dto.fingerprint!!
            keyType = if (dto.isKeyUp!!) DbKeyExchangeType.KEY_UP.code
                           else DbKeyExchangeType.KEY_DOWN.code
            timestampDelivered = dto.deliveredDate
            timestampRead = dto.readDate
            timestampReceived = dto.receivedDate
            timestampSent = dto.sentDate
            timestampSort = dto.timestamp
            timestampServer = dto.timestamp
            read = true
        }
        return keyExchangeDao.insert(keyExchange)
    }

    /**
     * Notifications have no guid lookup. A duplicate is a row in the same conversation with the
     * same creation time in milliseconds and the same action type code.
     */
    fun importNotification(dto: CsgBackupNotificationDTO,
                           contactId: Long, conversationId: Long): Long? {
        if (!dto.isValid) {
            return null
        }
        val query = baseConversationItemDao.queryBuilder()
        query.whereCollector.add(DbBaseConversationItemDao.Properties.ConversationId.eq(conversationId))
        query.whereCollector.add(DbBaseConversationItemDao.Properties.TimestampCreated.eq(dto.timestampDate!!.time))
        query.whereCollector.add(DbBaseConversationItemDao.Properties.SubTypeCode.eq(dto.actionType!!))
        query.unique()?.run {
            return id
        }
        // The backup guid is kept in the subject field, and the action type becomes the subtype
        // code.
        val message = DbBaseConversationItem().apply {
            subject = dto.guid
            typeCode = DbConversationItemType.ECS_NOTIFICATION.code
            this.conversationId = conversationId
            this.contactId = contactId
            timestampSent = dto.timestampDate
            timestampCreated = dto.timestampDate
            subTypeCode = dto.actionType!!
            read = true
        }
        return baseConversationItemDao.insert(message)
    }

    /**
     * Deduplicated by PBX uid plus extension number. New rows go through the repository's
     * createExtension rather than a direct DAO insert, and the row id is returned as the String?
     * this method declares.
     */
    fun importPbxExtension(dto: CsgBackupPbxExtensionDTO): String? {
        if (!dto.isValid) {
            return null
        }
        val query = pbxExtensionDao.queryBuilder()
        query.whereCollector.add(DbPbxExtensionDao.Properties.PbxUid.eq(dto.pbxUid!!))
        query.whereCollector.add(DbPbxExtensionDao.Properties.Extension.eq(dto.extension!!))
        query.unique()?.run {
            return id
        }
        val pbxExtension = (storageAgent.pbxExtensionRepository as PbxExtensionRepositoryImpl)
            .createExtension(dto.pbxAlias!!, dto.pbxUid!!, dto.name!!, dto.extension!!)
        return pbxExtension.id
    }

    /**
     * Deduplicated by member uid within the group uid that importGroup returned, so the same uid
     * can appear once in each group. Uses isComplete() for the validity check.
     */
    fun importGroupMember(dto: CsgBackupGroupMemberDTO, membergroupUid: String): Long? {
        if (!dto.isComplete()) {
            return null
        }
        val query = groupMemberDao.queryBuilder()
        query.whereCollector.add(DbGroupMemberDao.Properties.Uid.eq(dto.uid))
        query.whereCollector.add(DbGroupMemberDao.Properties.GroupUid.eq(membergroupUid))
        (query.unique() as DbGroupMember?)?.run {
            return id
        }
        val groupMember = DbGroupMember().apply {
            this.groupUid = membergroupUid
            uid = dto.uid
            alias = dto.alias
            permission = dto.permission
        }
        return groupMemberDao.insert(groupMember)
    }

}
