/*
 * Event naming a deleted conversation by its database id and guid; two events are equal only when
 * both the id and the guid match, with two null guids counting as equal.
 */
package com.prireto.sc3.eventbus.events.conversations;

public class ConversationDeletedEvent {
    public long conversationDbId;
    public String conversationGuid;

    public ConversationDeletedEvent(long conversationDbId, String conversationGuid) {
        this.conversationDbId = conversationDbId;
        this.conversationGuid = conversationGuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        ConversationDeletedEvent that = (ConversationDeletedEvent) obj;

        //noinspection SimplifiableIfStatement
        if (conversationDbId != that.conversationDbId) return false;
        return (conversationGuid != null ? conversationGuid.equals(that.conversationGuid) : that.conversationGuid == null);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves; e.g. id 5 gives 5,
        // and id 4294967296 (1 shifted left 32) gives 1.
        int result = (int) (conversationDbId ^ (conversationDbId >>> 32));
        // Mixes in the guid hash with the 31 multiplier, and a null guid adds 0, so objects equal
        // under equals share a hash.
        result = 31 * result + (conversationGuid != null ? conversationGuid.hashCode() : 0);
        return result;
    }
}
