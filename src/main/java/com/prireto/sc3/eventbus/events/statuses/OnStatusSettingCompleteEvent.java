package com.prireto.sc3.eventbus.events.statuses;

/** Posted when the statuses queued for the server have all been sent. */
public class OnStatusSettingCompleteEvent {
}
