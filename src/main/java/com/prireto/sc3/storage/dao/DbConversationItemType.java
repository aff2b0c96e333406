/*
 * Lists the kinds of conversation items, each with an integer code that is stored with the item.
 * It maps messaging mime types, or stored codes, back to the constants.
 */
package com.prireto.sc3.storage.dao;

import com.prireto.sc3.webservices.messaging.MessagingAPI.MimeType;

/**
 * Defines the type of a DbConversationItem. 
 *
 */
public enum DbConversationItemType {

	/**
	 * A key exchange.
	 */
	KEY_EXCHANGE(0),
	
	/**
	 * A simple message.
	 */
	MESSAGE(1),
	
	/**
	 * A call entry.
	 */
	CALL(2),
	
	/**
	 * An attachment.
	 */
	ATTACHMENT(3),
	/**
	 * An ECS notification.
	 */
	ECS_NOTIFICATION(4);

	public int code;
	
	private DbConversationItemType(int code) {
		this.code = code;
	}
	
	public static DbConversationItemType getFromMimeType(MimeType mimeType) {
		// Both KEY_DOWN and KEY_UP map to KEY_EXCHANGE. Any other mime type, including null, gives
		// null.
		if (mimeType == MimeType.TEXT_PLAIN) {
			return DbConversationItemType.MESSAGE;
		} else if (mimeType == MimeType.ATTACHMENT) {
			return DbConversationItemType.ATTACHMENT;
		} else if (mimeType == MimeType.KEY_DOWN || mimeType == MimeType.KEY_UP) {
			return DbConversationItemType.KEY_EXCHANGE;
		} else if (mimeType == MimeType.TEXT_ECS_NOTIFICATION) {
			return DbConversationItemType.ECS_NOTIFICATION;
		}
		return null;
	}

	public static DbConversationItemType[] getNormalMessageTypes() {
		// Leaves out CALL and ECS_NOTIFICATION. A new array is built on each call.
		return new DbConversationItemType[]{MESSAGE, ATTACHMENT, KEY_EXCHANGE};
	}

	public static DbConversationItemType getType(int code) {
		// Linear search over the constants. For example, code 2 gives CALL, while a code such as 7
		// matches nothing and gives null.
		for (DbConversationItemType type : values())
			if (type.getCode() == code) return type;
		return null;
	}
	
	public int getCode() {
		return code;
	}
}
