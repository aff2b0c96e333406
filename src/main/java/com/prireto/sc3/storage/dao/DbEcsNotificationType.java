package com.prireto.sc3.storage.dao;

/**
 * Defines the type of a DbEcsNotification.
 *
 */
public enum DbEcsNotificationType {

	/**
	 * Group created
	 */
	GROUP_CREATED(0),

	/**
	 * Group deleting
	 */
	GROUP_DELETING(1),

	/**
	 * Group deleted
	 */
	GROUP_DELETED(2),

	/**
	 * User added
	 */
	USER_ADDED(3),

	/**
	 * User leaving
	 */
	USER_LEAVING(4),

	/**
	 * User left
	 */
	USER_LEFT(5),

	/**
	 * User removed
	 */
	USER_REMOVED(6),

	/**
	 * To handle improper enum
	 */
	UNKNOWN(Integer.MAX_VALUE);

	public int code;
	
	private DbEcsNotificationType(int code) {
		this.code = code;
	}
	
	/**
	 * Any code with no matching constant, including negative codes, maps to UNKNOWN rather than
	 * null, so callers always get a value.
	 */
	public static DbEcsNotificationType getType(int code) {
		for (DbEcsNotificationType type : values())
			if (type.getCode() == code) return type;
		return UNKNOWN;
	}
	
	public int getCode() {
		return code;
	}
}
