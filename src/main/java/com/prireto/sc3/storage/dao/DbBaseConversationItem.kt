/*
 * Holds one DB_CONVERSATION_ITEM row as mutable fields and exposes them through overrides of
 * BaseConversationItem. The companion SqlProperty objects describe several of those columns for
 * typed queries. The conversation and sender relations are loaded lazily through an attached
 * DaoSession. Each loaded object is cached together with the id it was loaded for, so changing
 * conversationId or contactId causes a reload on the next get. The setters write the cached object
 * and its id in one synchronized block, which keeps the cache and the foreign key in step.
 */
package com.prireto.sc3.storage.dao

import com.soltavia.csg4.typed_query.SqlProperty
import de.greenrobot.dao.DaoException
import java.io.Serializable
import java.util.Date

/**
 * Entity mapped to table "DB_BASE_CONVERSATION_ITEM".
 */
class DbBaseConversationItem(

        @JvmField var id: Long? = null,
        @JvmField var typeCode: Int = 0,
        @JvmField var subTypeCode: Int? = null,
        @JvmField var incoming: Boolean = false,
        @JvmField var timestampSent: Date? = null,
        @JvmField var timestampCreated: Date? = null,
        @JvmField var text: String? = null,
        @JvmField var subject: String? = null,
		@JvmField var timestampRead: Date? = null,
        @JvmField var timestampDelivered: Date? = null,
        @JvmField var timestampExpires: Date? = null,
        @JvmField var timestampUpdated: Date? = null,
        @JvmField var read: Boolean = false,
        @JvmField var behalfOfUid: String? = null,
        @JvmField var statusCode: Int? = null,
        @JvmField var conversationId: Long = 0,
		@JvmField var contactId: Long? = null,
		@JvmField var extraFlags: Long = 0) : BaseConversationItem(), Serializable {

    /**
     * The first argument of each SqlProperty matches the field's position in the primary
     * constructor; for example, read is the thirteenth parameter and gets 12. Nullable fields use
     * javaObjectType and non-null ones use java, so subTypeCode maps to the boxed type while
     * typeCode maps to the primitive.
     */
    companion object {

        @JvmField
        val idProperty: SqlProperty = SqlProperty(0, Long::class.javaObjectType, "id", true, "_id", "DB_BASE_CONVERSATION_ITEM")

        @JvmField
        val typeCodeProperty: SqlProperty = SqlProperty(1, Int::class.java, "typeCode", false, "TYPE_CODE", "DB_BASE_CONVERSATION_ITEM")

        @JvmField
        val subTypeCodeProperty: SqlProperty = SqlProperty(2, Int::class.javaObjectType, "subTypeCode", false, "SUB_TYPE_CODE", "DB_BASE_CONVERSATION_ITEM")

        @JvmField
        val incomingProperty: SqlProperty = SqlProperty(3, Boolean::class.java, "incoming", false, "INCOMING", "DB_BASE_CONVERSATION_ITEM")

        @JvmField
        val timestampCreatedProperty: SqlProperty = SqlProperty(5, Date::class.java, "timestampCreated", false, "TIMESTAMP_CREATED", "DB_BASE_CONVERSATION_ITEM")

        @JvmField
        val readProperty: SqlProperty = SqlProperty(12, Boolean::class.java, "read", false, "READ", "DB_BASE_CONVERSATION_ITEM")

        @JvmField
        val behalfOfUidProperty: SqlProperty = SqlProperty(13, String::class.java, "behalfOfUid", false, "BEHALF_OF_UID", "DB_BASE_CONVERSATION_ITEM")

        @JvmField
        val statusCodeProperty: SqlProperty = SqlProperty(14, Int::class.javaObjectType, "statusCode", false, "STATUS_CODE", "DB_BASE_CONVERSATION_ITEM")

        @JvmField
        val conversationIdProperty: SqlProperty = SqlProperty(15, Long::class.java, "conversationId", false, "CONVERSATION_ID", "DB_BASE_CONVERSATION_ITEM")

    }

    /**
     * Cache for getConversation. conversationKey records which conversationId the cached object
     * belongs to, and it stays null until the first load or set.
     */
    @JvmField var conversation: DbConversation? = null
    @JvmField var conversationKey: Long? = null
    @JvmField var contact: DbContact? = null
    @JvmField var contactKey: Long? = null
    /**
     * Marked transient, so a deserialized item comes back with a null session, and the lazy
     * getters throw DaoException until a session is assigned again.
     */
    @kotlin.jvm.Transient @JvmField var daoSession: DaoSession? = null

    fun getTimestampCreated(): Date? {
        return this.timestampCreated
    }


    override fun setIncoming(incoming: Boolean) {
        this.incoming = incoming
    }


    fun getTypeCodeValue(): Int {
        return this.typeCode
    }


    override fun initialize() {
        // Nothing to initialize for this entity.
    }


    override fun getConversationId(): Long {
        return this.conversationId
    }

    /** To-one relationship, resolved on first access.  */
    override fun getSender(): DbContact? {
        val __key = this.contactId
        // Reloads whenever the cached key differs from contactId. When contactId is null the
        // stored key is null as well, so every call goes back to the DAO.
        if (contactKey == null || contactKey != __key) {
            val session = daoSession ?: throw DaoException("Entity is detached from DAO context")
            var dao = session.contactDao
            val contactNew = dao.`load`(__key)
            // The DAO load runs outside the lock; only the pair of writes is synchronized, so the
            // object and its key are updated together.
            synchronized(this) {
                contact = contactNew
                contactKey = __key
            }
        }
        return contact
    }

    /** To-one relationship, resolved on first access.  */
    override fun getConversation(): DbConversation? {
        val __key = this.conversationId
        // conversationId is never null, so after one load the item stays cached until
        // conversationId changes, for example from 4 to 7, which forces a new load.
        if (conversationKey == null || conversationKey != __key) {
            val session = daoSession ?: throw DaoException("Entity is detached from DAO context")
            var dao = session.conversationDao
            val conversationNew = dao.`load`(__key)
            synchronized(this) {
                conversation = conversationNew
                conversationKey = __key
            }
        }
        return conversation
    }

    override fun setConversation(conversation: DbConversation?) {
        if (conversation == null) {
            throw DaoException("To-one property 'conversationId' has not-null constraint; cannot set to-one to null")
        }

        synchronized(this) {
            this.conversation = conversation
            // Throws NullPointerException if the conversation has not been saved yet and its id is
            // null. Otherwise conversationKey then matches, so getConversation returns this object
            // without a load.
            conversationId = conversation!!.id!!
            conversationKey = conversationId
        }
    }

    override fun setContact(contact: DbContact?) {
        // Unlike setConversation, this accepts null, which clears the cached contact and sets both
        // contactId and contactKey to null.
        synchronized(this) {
            this.contact = contact
            contactId = contact?.id
            contactKey = contactId
        }
    }

    override fun getId(): Long? {
        return this.id
    }

    override fun getTypeCode(): Int {
        return this.typeCode
    }

}
