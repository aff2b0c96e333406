/*
 * Serializable entity that pairs a uid with a Long row id, which DbEcsNotificationDao binds, reads
 * and fills in after insert.
 */
package com.prireto.sc3.storage.dao;

import java.io.Serializable;

public class DbEcsNotification implements Serializable {
	public Long id;
	public String uid;
	

	public DbEcsNotification() {}

	public Long getId() {
		return id;
	}

	public DbEcsNotification(Long id, String uid) {
		this.id = id;
		this.uid = uid;
	}
}
