/*
 * Maps each group command to the wire string it is sent and matched by, with UNKNOWN as the
 * fallback.
 */
package com.prireto.sc3.groups.cci;

public enum CciAction {
    ADD_GROUP("add-group"),
    DELETE_GROUP("del-group"),
    EDIT_MEMBERS("edit-members"),
    LIST_MEMBERS("list-members"),
    CHANGE_NAME("change-name"),
    CHANGE_PICTURE("change-picture-data"),
    GROUP_INFO("group-info"),
    LEAVE_GROUP("leave-group"),
    ERROR("error"),
    UNKNOWN("UNKNOWN");

    public final String action;

    CciAction(String action) {
        this.action = action;
    }

    /**
     * Exact, case-sensitive scan over values(), so "Add-Group" or null gives UNKNOWN instead of
     * throwing.
     */
    public static CciAction getAction(String action) {
        for (CciAction value : values()) {
            if (value.action.equals(action))
                return value;
        }

        return UNKNOWN;
    }

    public String getAction() {
        return action;
    }
}
