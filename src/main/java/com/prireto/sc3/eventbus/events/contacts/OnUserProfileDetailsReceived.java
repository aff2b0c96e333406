package com.prireto.sc3.eventbus.events.contacts;

/** Posted when the user's profile (or a contact's profile card) has been stored. */
public class OnUserProfileDetailsReceived {
}
