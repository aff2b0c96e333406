/*
 * Holds two unchecked exceptions for group operations; the first builds its message from the
 * contact's uid and alias.
 */
package com.prireto.sc3.groups;

public interface GroupManager {
    class ContactNotAGroupException extends RuntimeException {
        public ContactNotAGroupException(String uid, String alias) {
            super(String.format("Contact with UID: %s and Alias: %s is not a group.", uid, alias));
        }
    }

    class NoEcsControlUserException extends RuntimeException {
    }
}
