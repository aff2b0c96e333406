package com.prireto.sc3.groups.cci.requests;

/**
 * The values the group requests carry.
 */
public class CciRequestFactory {
    /** Who may join a group: only those its admins add (closed). */
    public enum GroupAccessibility {
        CLOSED_GROUP("CLOSED");

        public final String mode;

        GroupAccessibility(String mode) {
            this.mode = mode;
        }
    }
}
