/*
 * Builds the complete backup model from the app's SQLCipher database, using one database handle
 * taken from the shared DAO session. Each record kind is read through its own loader, filtered by
 * the record's validity check, and then attached to its owning contact or group by matching the
 * child's contactId or groupId against the endpoint's id. Progress counts and status string
 * resources are reported through information as the work runs. Contacts, groups, their keys and
 * members, and PBX extensions are always exported. Messages, attachments, calls, key exchanges and
 * notifications are added only for CONTACTS_AND_MESSAGES. Contacts and groups must be loaded
 * first, because every later step attaches children to those same objects.
 */
package com.soltavia.csg4.services.backup

import android.graphics.BitmapFactory

import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.export_backup.steps.export_type.CsgExportBackupType
import com.soltavia.csg4.services.backup.dto.CsgBackupAttachmentDTO
import com.soltavia.csg4.services.backup.dto.CsgBackupCallDTO
import com.soltavia.csg4.services.backup.dto.CsgBackupContactDTO
import com.soltavia.csg4.services.backup.dto.CsgBackupContactKeyDTO
import com.soltavia.csg4.services.backup.dto.CsgBackupDTO
import com.soltavia.csg4.services.backup.dto.CsgBackupEndpoint
import com.soltavia.csg4.services.backup.dto.CsgBackupGroupDTO
import com.soltavia.csg4.services.backup.dto.CsgBackupGroupMemberDTO
import com.soltavia.csg4.services.backup.dto.CsgBackupKeyExchangeDTO
import com.soltavia.csg4.services.backup.dto.CsgBackupMessageDTO
import com.soltavia.csg4.services.backup.dto.CsgBackupNotificationDTO
import com.soltavia.csg4.services.backup.dto.CsgBackupPbxExtensionDTO
import com.soltavia.csg4.services.backup.loader.CsgBackupAttachmentLoader
import com.soltavia.csg4.services.backup.loader.CsgBackupAttachmentThumbnailLoader
import com.soltavia.csg4.services.backup.loader.CsgBackupCallLoader
import com.soltavia.csg4.services.backup.loader.CsgBackupContactKeyLoader
import com.soltavia.csg4.services.backup.loader.CsgBackupContactsLoader
import com.soltavia.csg4.services.backup.loader.CsgBackupGroupMemberLoader
import com.soltavia.csg4.services.backup.loader.CsgBackupGroupsLoader
import com.soltavia.csg4.services.backup.loader.CsgBackupKeyExchangeLoader
import com.soltavia.csg4.services.backup.loader.CsgBackupMessageLoader
import com.soltavia.csg4.services.backup.loader.CsgBackupNotificationLoader
import com.soltavia.csg4.services.backup.loader.CsgPbxExtensionLoader
import com.soltavia.csg4.services.database.DBManager
import com.soltavia.csg4.utils.CsgMediaUtils
import com.prireto.sc3.utils.Utils

import net.sqlcipher.database.SQLiteDatabase

/**
 * Helper class responsible for populating [CsgBackupDTO]
 */
internal class CsgBackupDTOCreator(private val information: CsgBackupInformation, private val exportBackupType: CsgExportBackupType) {

    /**
     * Taken once at construction and shared by every loader that create and attachContactKeys
     * build.
     */
    private val database: SQLiteDatabase

    init {
        // The !! throws a NullPointerException if DBManager has no session yet, so this creator
        // can only be built after the database is open.
        val daoSession = DBManager.daoSession!!
        database = daoSession.database
    }

    /**
     * Creates the [CsgBackupDTO] with all the appropriate data
     */
    fun create(): CsgBackupDTO {

        // Populate contacts
        information.message.postValue(R.string.exporting_contacts)
        // Loads every contact row; rows failing isValid are dropped here and never reach the
        // backup.
        val contacts = CsgBackupContactsLoader(database).queryAll()
        val validContacts = ArrayList<CsgBackupContactDTO>()
        for (contact: CsgBackupContactDTO in contacts) {
            if (contact.isValid) {
                validContacts.add(contact)
            }
        }
        // Skipped contacts advance settings progress and kept ones advance data progress; for
        // example, 10 loaded with 8 valid adds 2 to settings and 8 to data.
        val invalidCount = contacts.size - validContacts.size
        // Invalid contacts are still counted here, so the settings and data counts together equal
        // the number of rows loaded.
        information.addSettingsProgress(invalidCount.toLong())
        information.addDataProgress(validContacts.size.toLong())

        // Populate contact keys
        attachContactKeys(validContacts)

        // Populate groups
        information.message.postValue(R.string.exporting_groups)
        // Groups go through the same filtering and progress accounting as contacts.
        val groups = CsgBackupGroupsLoader(database).queryAll()
        val validGroups = ArrayList<CsgBackupGroupDTO>()
        for (group: CsgBackupGroupDTO in groups) {
            if (group.isValid()) {
                validGroups.add(group)
            }
        }
        val invalidGroupsCount = groups.size - validGroups.size
        information.addSettingsProgress(invalidGroupsCount.toLong())
        information.addDataProgress(validGroups.size.toLong())

        // Populate group keys
        attachContactKeys(validGroups)

        // Populate group members
        val groupMembers = CsgBackupGroupMemberLoader(database).queryAll()
        val validGroupMembers = ArrayList<CsgBackupGroupMemberDTO>()
        for (groupMember: CsgBackupGroupMemberDTO in groupMembers) {
            if (groupMember.isComplete()) {
                validGroupMembers.add(groupMember)
            }
        }
        // When no member is complete, groups keep whatever members value the loader gave them and
        // are not set to an empty list.
        if (validGroupMembers.isNotEmpty()) {
            for (group: CsgBackupGroupDTO in validGroups) {
                val members = ArrayList<CsgBackupGroupMemberDTO>()
                for (member: CsgBackupGroupMemberDTO in validGroupMembers) {
                    // Every group scans the full member list, so the cost grows with groups times
                    // members.
                    if (member.groupId == group.id) {
                        members.add(member)
                    }
                }
                group.members = members
            }
        }

        // Populate full backup data
        if (exportBackupType === CsgExportBackupType.CONTACTS_AND_MESSAGES) {

            // Consolidate contacts and groups
            val endpoints = ArrayList<CsgBackupEndpoint>()
            endpoints.addAll(validContacts)
            endpoints.addAll(validGroups)

            // Populate messages
            information.message.postValue(R.string.exporting_messages)
            val messages = CsgBackupMessageLoader(database).queryAll()
            val validMessages = ArrayList<CsgBackupMessageDTO>()
            for (message: CsgBackupMessageDTO in messages) {
                if (message.isValid) {
                    validMessages.add(message)
                }
            }
            val invalidMessageCount = messages.size - validMessages.size
            // Skipped records from this point on are added to total progress, not to settings or
            // data progress.
            information.addTotalProgress(invalidMessageCount.toLong())
            if (validMessages.isNotEmpty()) {
                for (endpoint: CsgBackupEndpoint in endpoints) {
                    val messageList = ArrayList<CsgBackupMessageDTO>()
                    for (message: CsgBackupMessageDTO in validMessages) {
                        // A message is attached to every endpoint whose id matches its contactId,
                        // and one that matches none is left out of the backup.
                        if (message.contactId == endpoint.id) {
                            messageList.add(message)
                        }
                    }
                    // When there are no valid messages, this whole block is skipped and endpoints
                    // keep their loaded messages value.
                    endpoint.messages = messageList
                    // Media progress grows by the number of messages attached to this endpoint;
                    // the elvis fallback only applies if messages reads back as null.
                    information.addMediaProgress(endpoint.messages?.size?.toLong() ?: 0)
                }
            }

            // Populate attachments
            val attachments = CsgBackupAttachmentLoader(database).queryAll()
            val validAttachments = ArrayList<CsgBackupAttachmentDTO>()
            for (attachment: CsgBackupAttachmentDTO in attachments) {
                if (attachment.isValid) {
                    validAttachments.add(attachment)
                }
            }

            // Populate thumbnails
            val invalidAttachmentCount = attachments.size - validAttachments.size
            information.addTotalProgress(invalidAttachmentCount.toLong())
            if (validAttachments.isNotEmpty()) {
                for (attachment: CsgBackupAttachmentDTO in validAttachments) {
                    // A valid attachment with a null guid throws here; when queryOne returns null,
                    // the attachment keeps no thumbnail.
                    CsgBackupAttachmentThumbnailLoader(database, attachment.guid!!).queryOne()?.let { thumbnailBlob ->
                        val thumbnailBitmap = BitmapFactory.decodeByteArray(thumbnailBlob, 0, thumbnailBlob.size)
                        val base64 = Utils.base64Encode(CsgMediaUtils.encodeBitmap(thumbnailBitmap, true))
                        attachment.thumbnail = base64
                    }
                }
                // Attachments are assigned to endpoints only after the thumbnail loop has filled
                // in their thumbnails.
                for (endpoint: CsgBackupEndpoint in endpoints) {
                    val attachmentList = ArrayList<CsgBackupAttachmentDTO>()
                    for (attachment: CsgBackupAttachmentDTO in validAttachments) {
                        if (attachment.contactId == endpoint.id) {
                            attachmentList.add(attachment)
                        }
                    }
                    endpoint.attachments = attachmentList
                    // The media progress per endpoint counts attachments whether or not a
                    // thumbnail was found.
                    information.addMediaProgress(endpoint.attachments?.size?.toLong() ?: 0)
                }
            }

            // Populate calls
            val callList = CsgBackupCallLoader(database).queryAll()
            val validCallList = ArrayList<CsgBackupCallDTO>()
            for (call: CsgBackupCallDTO in callList) {
                if (call.isValid) {
                    validCallList.add(call)
                }
            }
            val invalidCalls = callList.size - validCallList.size
            information.addTotalProgress(invalidCalls.toLong())
            if (validCallList.isNotEmpty()) {
                for (endpoint: CsgBackupEndpoint in endpoints) {
                    val callListi = ArrayList<CsgBackupCallDTO>()
                    for (call: CsgBackupCallDTO in validCallList) {
                        if (call.contactId == endpoint.id) {
                            callListi.add(call)
                        }
                    }
                    endpoint.calls = callListi
                    information.addMediaProgress(endpoint.calls?.size?.toLong() ?: 0)
                }
            }

            // Populate key exchanges
            val keyExchangeList = CsgBackupKeyExchangeLoader(database).queryAll()
            val validKeyExchanges = ArrayList<CsgBackupKeyExchangeDTO>()
            for (keyExchange: CsgBackupKeyExchangeDTO in keyExchangeList) {
                if (keyExchange.isComplete()) {
                    validKeyExchanges.add(keyExchange)
                }
            }
            val invalidKeyExchangesCount = keyExchangeList.size - validKeyExchanges.size
            information.addTotalProgress(invalidKeyExchangesCount.toLong())
            if (validKeyExchanges.isNotEmpty()) {
                for (endpoint: CsgBackupEndpoint in endpoints) {
                    val keyExchanges = ArrayList<CsgBackupKeyExchangeDTO>()
                    for (keyExchange: CsgBackupKeyExchangeDTO in validKeyExchanges) {
                        if (keyExchange.contactId == endpoint.id) {
                            keyExchanges.add(keyExchange)
                        }
                    }
                    endpoint.keyExchanges = keyExchanges
                    information.addMediaProgress(endpoint.keyExchanges?.size?.toLong() ?: 0)
                }
            }

            // Populate notifications
            val notificationList = CsgBackupNotificationLoader(database).queryAll()
            val validNotificationList = ArrayList<CsgBackupNotificationDTO>()
            for (notification: CsgBackupNotificationDTO in notificationList) {
                if (notification.isValid) {
                    validNotificationList.add(notification)
                }
            }
            val validatedNotifications = ArrayList<CsgBackupNotificationDTO>()
            for (notification: CsgBackupNotificationDTO in validNotificationList) {
                if (notification.isValid) {
                    validatedNotifications.add(notification)
                }
            }
            val invalidNotifications = notificationList.size - validatedNotifications.size
            information.addTotalProgress(invalidNotifications.toLong())
            if (validatedNotifications.isNotEmpty()) {
                // Only group endpoints receive notifications, so a notification whose contactId
                // matches a contact is not exported.
                val groupEndpoints = ArrayList<CsgBackupGroupDTO>()
                for (endpoint: CsgBackupEndpoint in endpoints) {
                    if (endpoint is CsgBackupGroupDTO) {
                        groupEndpoints.add(endpoint)
                    }
                }
                for (endpoint: CsgBackupGroupDTO in groupEndpoints) {
                    val notificationListi = ArrayList<CsgBackupNotificationDTO>()
                    for (notification: CsgBackupNotificationDTO in validatedNotifications) {
                        if (notification.contactId == endpoint.id) {
                            notificationListi.add(notification)
                        }
                    }
                    endpoint.notifications = notificationListi
                    information.addMediaProgress(endpoint.notifications?.size?.toLong() ?: 0)
                }
            }
        }

        // Populate PBX configuration
        val exts = CsgPbxExtensionLoader(database).queryAll()
        val validExts = ArrayList<CsgBackupPbxExtensionDTO>()
        for (ext: CsgBackupPbxExtensionDTO in exts) {
            if (ext.isValid) {
                validExts.add(ext)
            }
        }

        // Messages and the other per-endpoint records reach the result only through the contact
        // and group objects.
        return CsgBackupDTO(validContacts, validGroups, validExts)
    }

    /**
     * Loads and filters every contact key, then gives each record a new list of the keys whose
     * contactId equals its id. If no key is valid, the method returns early and leaves each
     * record's keys unchanged. Otherwise every record gets a list, which is empty when no key
     * matches. Contacts and groups are both matched on contactId.
     */
    private fun attachContactKeys(contactRecords: List<CsgBackupEndpoint>) {
        val contactKeys = CsgBackupContactKeyLoader(database).queryAll()
        val validContactKeys = ArrayList<CsgBackupContactKeyDTO>()
        for (contactKey: CsgBackupContactKeyDTO in contactKeys) {
            if (contactKey.isValid) {
                validContactKeys.add(contactKey)
            }
        }
        if (validContactKeys.isEmpty()) {
            return
        }

        // Every record scans all valid keys, so the cost is records times keys.
        for (record: CsgBackupEndpoint in contactRecords) {
            val keys = ArrayList<CsgBackupContactKeyDTO>()
            for (contactKey: CsgBackupContactKeyDTO in validContactKeys) {
                if (contactKey.contactId == record.id) {
                    keys.add(contactKey)
                }
            }
            record.keys = keys
        }
    }
}
