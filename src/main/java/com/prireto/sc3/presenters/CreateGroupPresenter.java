package com.prireto.sc3.presenters;

import java.util.ArrayList;

/**
 * Creates a group: the name first, then the members picked for it.
 */
public interface CreateGroupPresenter {
    void validateGroupName(String name);

    void createGroup(String groupName, ArrayList<CharSequence> contacts);
}
