/*
 * Event carrying the guid of an archived conversation; two events are equal when their guids are
 * equal or both null, and hashCode follows the same rule.
 */
package com.prireto.sc3.eventbus.events.conversations;

public class ConversationArchivedEvent {
    public String conversationGuid;

    public ConversationArchivedEvent(String conversationGuid) {
        this.conversationGuid = conversationGuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The getClass() comparison makes an instance of a subclass never equal to this class.
        if (obj == null || getClass() != obj.getClass()) return false;

        ConversationArchivedEvent that = (ConversationArchivedEvent)obj;

        return (conversationGuid != null ? conversationGuid.equals(that.conversationGuid) : that.conversationGuid == null);
    }

    @Override
    public int hashCode() {
        // A null guid hashes to 0, consistent with equals treating two null guids as equal.
        return conversationGuid != null ? conversationGuid.hashCode() : 0;
    }
}
