/*
 * Holds one row of the DB_ATTACHMENT table in public fields, with static SqlProperty descriptors
 * that map selected columns by name, type and argument position for typed queries. Rows read back
 * from storage go through the 35-argument constructor, while the two shorter constructors build
 * new attachments: one from received AttachmentMetadata, the other from a local mime type,
 * filename and uri. The related conversation and sender are cached beside their foreign keys.
 * Their getters reload through the attached daoSession whenever the stored id differs from the key
 * last loaded, and the setters update object, id and key together under the object's lock.
 */
package com.prireto.sc3.storage.dao;

import com.soltavia.csg4.typed_query.SqlProperty;
import com.soltavia.csg4.utils.CsgMediaUtils;
import com.prireto.sc3.attachments.AttachmentMetadata;
import com.prireto.sc3.enums.ArchiverMessageType;
import com.prireto.sc3.utils.Utils;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.Date;

public class DbAttachment extends DbMessageApiItem implements Serializable {

    /**
     * The first argument of each SqlProperty matches the position of that column's value in the
     * full constructor. For example, typeProperty is 1 and type is the second argument;
     * voiceNoteDuration is 34 and is the last. Keep the two aligned when adding or moving a
     * column. Gaps in the numbering are columns with no property declared here.
     */
    public static final SqlProperty idProperty = new SqlProperty(0,
            Long.class, "id", true, "_id", "DB_ATTACHMENT");

    public static final SqlProperty typeProperty = new SqlProperty(1, int.class,
            "type", false, "TYPE", "DB_ATTACHMENT");
    public static final SqlProperty incomingProperty = new SqlProperty(2,
            boolean.class, "incoming", false, "INCOMING", "DB_ATTACHMENT");
    public static final SqlProperty timestampSortProperty = new SqlProperty(4,
            Date.class, "timestampSort", false, "TIMESTAMP_SORT", "DB_ATTACHMENT");
    public static final SqlProperty conversationIdProperty = new SqlProperty(5,
            long.class, "conversationId", false, "CONVERSATION_ID", "DB_ATTACHMENT");
    public static final SqlProperty messageStatusProperty = new SqlProperty(8,
            int.class, "messageStatus", false, "MESSAGE_STATUS", "DB_ATTACHMENT");
    public static final SqlProperty guidProperty = new SqlProperty(9,
            String.class, "guid", false, "GUID", "DB_ATTACHMENT");
    public static final SqlProperty timestampSentProperty = new SqlProperty(10,
            Date.class, "timestampSent", false, "TIMESTAMP_SENT", "DB_ATTACHMENT");
    public static final SqlProperty readProperty = new SqlProperty(14,
            boolean.class, "read", false, "READ", "DB_ATTACHMENT");
    public static final SqlProperty behalfOfUidProperty = new SqlProperty(15,
            String.class, "behalfOfUid", false, "BEHALF_OF_UID", "DB_ATTACHMENT");
    public static final SqlProperty pathProperty = new SqlProperty(19, String.class,
            "path", false, "PATH", "DB_ATTACHMENT");
    public static final SqlProperty attachmentStatusProperty = new SqlProperty(20,
            int.class, "attachmentStatus", false, "ATTACHMENT_STATUS", "DB_ATTACHMENT");
    public static final SqlProperty mimeTypeProperty = new SqlProperty(23,
            String.class, "mimeType", false, "MIME_TYPE", "DB_ATTACHMENT");
    public static final SqlProperty thumbnailProperty =  new SqlProperty(24, byte[].class, "thumbnail",
            false, "THUMBNAIL", "DB_ATTACHMENT");
    public static final SqlProperty fileSizeProperty = new SqlProperty(26,
            Long.class, "fileSize", false, "FILE_SIZE", "DB_ATTACHMENT");
    public static final SqlProperty keyMaterialProperty = new SqlProperty(27, String.class,
            "keyMaterial", false, "KEY_MATERIAL", "DB_ATTACHMENT");
    public static final SqlProperty filenameProperty = new SqlProperty(29,
            String.class, "filename", false, "FILENAME", "DB_ATTACHMENT");
    public static final SqlProperty voiceNoteDurationProperty = new SqlProperty(34,
            int.class, "voiceNoteDuration", false, "VOICE_NOTE_DURATION", "DB_ATTACHMENT");

    /**
     * Being transient, the session is not serialized, so a deserialized instance has a null
     * session and getSender or getConversation throw DaoException on their next load until it is
     * set again.
     */
    public transient DaoSession daoSession;

    /**
     * Nullable Long because idProperty marks it as the primary key column _id, which an unsaved
     * row does not have yet.
     */
    public Long id;
    /**
     * initialize sets this to the ATTACHMENT code, and getTypeCode returns it unchanged.
     */
    public int type;
    public boolean incoming;
    public Date timestampServer;
    /**
     * getDate and setDate read and write this field, not timestampServer or timestampSent.
     */
    public Date timestampSort;
    public Date timestampSent;
    public Date timestampDelivered;
    public Date timestampReceived;
    public Date timestampRead;
    public boolean read;
    public String guid;
    public String behalfOfUid;
    /**
     * The foreign-key value that is actually stored. conversationKey further down only records
     * which key the cached conversation was loaded for.
     */
    public long conversationId;
    public Long contactId;
    public int messageStatus;
    public String requestId;
    public String archiverRecipient;
    public Double archiverTimestamp;
    /**
     * Kept as a plain string and converted again on each getArchiverMessageType call.
     */
    public String archiverMessageTypeName;
    public String path;
    /**
     * Stored as an int code. getAttachmentStatus maps it back through
     * DbAttachmentStatus.getStatus, and setAttachmentStatus stores status.getCode().
     */
    public int attachmentStatus;
    public String exportedUri;
    public String archiverAttachmentUri;
    public String mimeType;
    public Float imageQuality;
    /**
     * The metadata constructor fills this by base64-decoding the thumbnail text it receives.
     */
    public byte[] thumbnail;
    public Long fileSize;
    public String keyMaterial;
    public String uri;
    public String authToken;
    public String filename;
    public Date timestampCreated;
    public Long ttl;
    public Boolean alreadyArchived;
    /**
     * A primitive int, so an attachment built without it holds 0 rather than null.
     */
    public int voiceNoteDuration;

    /**
     * Cached results of getConversation and getSender. The matching key fields hold the id each
     * cache was loaded for, and a null key means nothing has been loaded yet.
     */
    public DbConversation conversation;
    public Long conversationKey;
    public DbContact contact;
    public Long contactKey;


    public DbAttachment() {
    }

    @Override
    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    @Override
    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Override
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setTimestampReceived(Date timestampReceived) {
        this.timestampReceived = timestampReceived;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Date getDate() {
        return timestampSort;
    }

    @Override
    public int getTypeCode() {
        return type;
    }

    @Override
    public void initialize() {
        this.type = DbConversationItemType.ATTACHMENT.getCode();
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public int getMessageStatus() {
        return messageStatus;
    }

    public Boolean getAlreadyArchived() {
        return alreadyArchived;
    }

    public ArchiverMessageType getArchiverMessageType() {
        return ArchiverMessageType.fromString(archiverMessageTypeName);
    }

    public DbAttachmentStatus getAttachmentStatus() {
        return DbAttachmentStatus.getStatus(attachmentStatus);
    }

    public Date getTimestampServer() {
        return timestampServer;
    }

    /**
     * Assigns every argument verbatim in the same order the SqlProperty indices use, which differs
     * from the field declaration order. It leaves daoSession and both caches unset, so the first
     * getConversation or getSender call on such a row always goes to the DAO.
     */
    public DbAttachment(Long id, int type, boolean incoming, Date timestampServer, Date timestampSort, long conversationId,
                 Long contactId, String requestId, int messageStatus, String guid, Date timestampSent, Date timestampDelivered, Date timestampReceived, Date timestampRead,
                 boolean read, String behalfOfUid, String archiverRecipient, Double archiverTimestamp, String archiverMessageTypeName, String path, int attachmentStatus, String exportedUri,
                 String uri, String mimeType, byte[] thumbnail, Float imageQuality, Long fileSize, String keyMaterial, String authToken, String filename,
                 Date timestampCreated, Long ttl, Boolean alreadyArchived, String archiverAttachmentUri, int voiceNoteDuration) {
        this.id = id;
        this.type = type;
        this.incoming = incoming;
        this.timestampServer = timestampServer;
        this.timestampSort = timestampSort;
        this.conversationId = conversationId;
        this.contactId = contactId;
        this.requestId = requestId;
        this.messageStatus = messageStatus;
        this.guid = guid;
        this.timestampSent = timestampSent;
        this.timestampDelivered = timestampDelivered;
        this.timestampReceived = timestampReceived;
        this.timestampRead = timestampRead;
        this.read = read;
        this.behalfOfUid = behalfOfUid;
        this.archiverRecipient = archiverRecipient;
        this.archiverTimestamp = archiverTimestamp;
        this.archiverMessageTypeName = archiverMessageTypeName;
        this.path = path;
        this.attachmentStatus = attachmentStatus;
        this.exportedUri = exportedUri;
        this.uri = uri;
        this.mimeType = mimeType;
        this.thumbnail = thumbnail;
        this.imageQuality = imageQuality;
        this.fileSize = fileSize;
        this.keyMaterial = keyMaterial;
        this.authToken = authToken;
        this.filename = filename;
        this.timestampCreated = timestampCreated;
        this.ttl = ttl;
        this.alreadyArchived = alreadyArchived;
        this.archiverAttachmentUri = archiverAttachmentUri;
        this.voiceNoteDuration = voiceNoteDuration;
    }

    @Override
    public void setDate(Date timestampSort) {
        this.timestampSort = timestampSort;
    }

    @Override
    public void setTimestampSent(Date timestampSent) {
        this.timestampSent = timestampSent;
    }

    public void setTimestampCreated(Date timestampCreated) {
        this.timestampCreated = timestampCreated;
    }

    @Override
    public long getConversationId() {
        return conversationId;
    }

    /** Lazily loads the sender, reloading it when the key has changed since the last load. */
    @Override
    public DbContact getSender() {
        // Reads the id into a local once, so the comparison, the load and the stored key all use
        // the same value.
        Long __key = this.contactId;
        // Example: with contactId 9 and contactKey 9, the cached contact is returned. After
        // contactId changes to 12 the keys differ and a reload follows. When contactId is null,
        // contactKey is stored as null again, so each call loads anew.
        if (contactKey == null || !contactKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The load runs outside the lock. Only the two assignments are synchronized, so
            // contact and contactKey always change as a pair.
            DbContact contactNew = (DbContact) daoSession.contactDao.load(__key);
            synchronized (this) {
                contact = contactNew;
                contactKey = __key;
            }
        }
        return contact;
    }

    /** Lazily loads the conversation, reloading it when the key has changed since the last load. */
    @Override
    public DbConversation getConversation() {
        long __key = this.conversationId;
        // __key is a primitive long, boxed for equals, so a conversationKey of 42 matches a
        // conversationId of 42 by value rather than by identity.
        if (conversationKey == null || !conversationKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The DAO returns a general type, so the result is cast to DbConversation before it is
            // cached.
            DbConversation conversationNew = (DbConversation) daoSession.conversationDao.load(__key);
            synchronized (this) {
                conversation = conversationNew;
                conversationKey = __key;
            }
        }
        return conversation;
    }

    @Override
    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    @Override
    public void setBehalfOfUid(String behalfOfUid) {
        this.behalfOfUid = behalfOfUid;
    }

    @Override
    public void setConversation(DbConversation conversation) {
        // conversationId is a primitive long and has no null value, so a missing conversation
        // is rejected rather than stored.
        if (conversation == null) {
            // Thrown before the lock is taken, so a rejected call leaves conversation,
            // conversationId and conversationKey untouched.
            throw new DaoException("To-one property 'conversationId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.conversation = conversation;
            conversationId = conversation.id;
            // The key is set to the new id, so the next getConversation returns this same object
            // without a DAO load.
            conversationKey = conversationId;
        }
    }

    @Override
    public void setContact(DbContact contact) {
        synchronized (this) {
            this.contact = contact;
            // A null contact clears both contactId and contactKey, unlike setConversation, which
            // rejects null.
            contactId = contact == null ? null : contact.id;
            contactKey = contactId;
        }
    }

    public void setAttachmentStatus(DbAttachmentStatus status) {
        // status must not be null, since getCode is called on it directly.
        this.attachmentStatus = status.getCode();
    }

    public DbAttachment(final String guid, final DbConversation conversation, final DbContact contact,
                        final AttachmentMetadata metadata) {
        super(guid, true, conversation, contact);

        this.guid = guid;
        setStatus(DbMessageStatus.NONE);
        setAttachmentStatus(DbAttachmentStatus.SERVER);

        this.uri = metadata.getUri();
        // The mime type is derived from the file name, not taken from the metadata, so a name
        // without a recognizable extension decides what this gets.
        this.mimeType = CsgMediaUtils.getMimeType(metadata.getFileName());
        this.fileSize = metadata.getFileSize();
        this.keyMaterial = metadata.getB64Key();
        // The metadata constructor copies the uri, key material and auth token, which the
        // local-file constructor never sets.
        this.authToken = metadata.getToken();
        this.filename = metadata.getFileName();
        // The thumbnail arrives as base64 text in the metadata and is stored decoded as raw bytes.
        this.thumbnail = Utils.base64Decode(metadata.thumbnail);
    }

    public DbAttachment(DbConversation conversation, DbContact senderContact,
                        String mimeType, String filename, String uri, Float imageQuality) {
        super(null, false, conversation, senderContact);
        // imageQuality is set only by this constructor. attachmentStatus is not assigned here, so
        // it keeps the int default 0 until setAttachmentStatus is called.
        this.imageQuality = imageQuality;
        setStatus(DbMessageStatus.NONE);
        // The mime type is taken as passed rather than derived from the filename, unlike the
        // metadata constructor.
        this.mimeType = mimeType;
        this.filename = filename;
        this.uri = uri;
    }
}
