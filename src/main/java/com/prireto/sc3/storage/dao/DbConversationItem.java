/*
 * Abstract base for entries shown in a conversation. Subclasses store the id, sender,
 * conversation, date, direction and a numeric type code. This class derives the item type, the
 * contact and the message type from those values. Both constructors call the abstract initialize()
 * first, so it runs before the subclass's own field initializers do.
 */
package com.prireto.sc3.storage.dao;

import com.prireto.sc3.modules.messaging.MessageType;

import java.util.Date;

/**
 * Class representing items displayed in a conversation.
 *
 */
public abstract class DbConversationItem {

	public DbConversationItem() {
		initialize();
	}
	
	public abstract Long getId();
	
	public abstract DbContact getSender();
	
	public abstract DbConversation getConversation();
	
	public abstract void setConversation(DbConversation conversation);
	
	public abstract Date getDate();
	
	public abstract void setDate(Date date);
	
	public abstract void setIncoming(boolean incoming);
	
	public abstract int getTypeCode();
	
	public DbConversationItemType getType() {
		// Resolves the stored code through DbConversationItemType; a code that matches no constant
		// gives null.
		return DbConversationItemType.getType(getTypeCode());
	}
	
	public abstract void setContact(DbContact contact);
	
	public abstract long getConversationId();
	
	public abstract void initialize();
	
	public DbContact getContact() {
		// The contact is taken from the conversation, not stored on the item, so an item without a
		// conversation has no contact.
		return getConversation() == null ? null : getConversation().getContact();
	}
	
	public MessageType getMessageType() {
		// Only attachments pass their path and mime type; every other item type passes nulls.
		if (this instanceof DbAttachment)
			return MessageType.getMessageType(getTypeCode(), ((DbAttachment) this).path, ((DbAttachment) this).mimeType);
		else
			return MessageType.getMessageType(getTypeCode(), null, null);
	}
	
	/**
	 * New items are dated now. A null conversation is not set, and the recipient becomes the
	 * contact only for incoming items.
	 */
	public DbConversationItem(boolean incoming, DbConversation conv, DbContact recipient) {
		// initialize runs first so the setters below act on a prepared object; the date is the
		// creation time.
		initialize();
		setIncoming(incoming);
		setDate(new Date());
		if (conv != null)
			setConversation(conv);
		if (incoming && recipient != null)
			setContact(recipient);
	}
}
