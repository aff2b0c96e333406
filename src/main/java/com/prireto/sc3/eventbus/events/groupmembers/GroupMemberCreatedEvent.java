/*
 * Event carrying the DbGroupMember that was created; equals and hashCode delegate to that member's
 * own methods, so two events match exactly when their members do, with null matching only null.
 */
package com.prireto.sc3.eventbus.events.groupmembers;

import com.prireto.sc3.storage.dao.DbGroupMember;

public class GroupMemberCreatedEvent {
    /**
     * Final and set once in the constructor; the member object itself is kept as passed, not
     * copied.
     */
    public final DbGroupMember groupMember;

    public GroupMemberCreatedEvent(final DbGroupMember groupMember) {
        this.groupMember = groupMember;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        GroupMemberCreatedEvent that = (GroupMemberCreatedEvent)obj;

        return groupMember != null ? groupMember.equals(that.groupMember) : that.groupMember == null;
    }

    @Override
    public int hashCode() {
        return groupMember != null ? groupMember.hashCode() : 0;
    }
}
