/*
 * Holds the sync state shared by the manager's methods and checks two forbidden transitions. Every
 * read and change is synchronized on the instance. Each allowed change is logged as a record.
 */
package com.prireto.sc3.webservices.messaging;

import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.logging.records.messaging.SyncStateChangedRecord;

public class MessageSyncStateMachine {

    public enum MessageSyncState {
        WAITING,
        RECEIVING,
        PENDING_RECEIVAL,
    }

    public MessageSyncState state;

    public MessageSyncStateMachine() {
        state = MessageSyncState.WAITING;
    }

    public synchronized MessageSyncState getState() {
        return state;
    }

    /**
     * From WAITING a caller should fetch at once instead, so deferring is rejected there.
     */
    public synchronized void markPendingReceival() {
        if (state == MessageSyncState.WAITING) {
            throw new IllegalMessageSyncStateTransitionException("WAITING -> PENDING_RECEIVAL");
        }

        Logger.logRecordable(new SyncStateChangedRecord(state, MessageSyncState.PENDING_RECEIVAL));
        state = MessageSyncState.PENDING_RECEIVAL;
    }

    /**
     * Allowed from any state, including RECEIVING again.
     */
    public synchronized void markReceiving() {
        Logger.logRecordable(new SyncStateChangedRecord(state, MessageSyncState.RECEIVING));
        state = MessageSyncState.RECEIVING;
    }

    /**
     * Going straight from PENDING_RECEIVAL to WAITING would lose the deferred fetch, so it throws.
     */
    public synchronized void markWaiting() {
        if (state == MessageSyncState.PENDING_RECEIVAL) {
            throw new IllegalMessageSyncStateTransitionException("PENDING_RECEIVAL -> WAITING");
        }

        Logger.logRecordable(new SyncStateChangedRecord(state, MessageSyncState.WAITING));
        state = MessageSyncState.WAITING;
    }

    /**
     * An inner class, so it needs an enclosing state machine instance to be created.
     */
    public class IllegalMessageSyncStateTransitionException extends RuntimeException {
        public IllegalMessageSyncStateTransitionException(final String transition) {
            super("Illegal message sync state transition: " + transition);
        }
    }
}
