/*
 * Lists group error codes by number, 501 to 510, with UNKNOWN for any other value.
 */
package com.prireto.sc3.groups.cci;

public enum CciErrorCode {
    BAD_JSON_BODY(501),
    INVALID_GROUP(502),
    NO_GROUP_ADMIN(503),
    REQUESTER_NOT_IN_GROUP(504),
    REQUESTER_INSUFFICIENT_PERMS(505),
    NO_SUBSCRIBER(506),
    REQUESTER_NOT_FOUND(507),
    REQUESTER_NOT_OWNER(508),
    GROUPS_COULD_NOT_REMOVE_ALIAS(509),
    COULD_NOT_REMOVE_SOLE_GROUP_ADMIN(510),
    UNKNOWN(Integer.MAX_VALUE);

    public final int code;

    CciErrorCode(int code) {
        this.code = code;
    }

    /**
     * Scans every constant for an equal code, e.g. 504 gives REQUESTER_NOT_IN_GROUP, while 500 or
     * 511 gives UNKNOWN.
     */
    public static CciErrorCode fromCode(int code) {
        for (CciErrorCode errorCode : CciErrorCode.values()) {
            if (errorCode.code == code)
                return errorCode;
        }

        return UNKNOWN;
    }
}
