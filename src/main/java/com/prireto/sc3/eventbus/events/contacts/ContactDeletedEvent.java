package com.prireto.sc3.eventbus.events.contacts;

import com.prireto.sc3.storage.dao.DbContact;

/** Posted after a contact row is deleted. */
public class ContactDeletedEvent {
    public final DbContact contact;

    public ContactDeletedEvent(final DbContact contact) {
        this.contact = contact;
    }
}
