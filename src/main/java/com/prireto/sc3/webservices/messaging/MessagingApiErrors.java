/*
 * Maps error code strings from the messaging API to named constants, with UNKNOWN for any code not
 * listed.
 */
package com.prireto.sc3.webservices.messaging;

public enum MessagingApiErrors {

    ERROR_INVALID_API_KEY("E0001"),
    ERROR_INSUFFICIENT_PRIVILEGES("E0002"),
    ERROR_VALIDATION_FAILED("E0003"),
    ERROR_ERROR_SAVE("E0004"),
    ERROR_MESSAGE_NOT_FOUND("E0005"),
    ERROR_ERROR_DELETE("E0006"),
    ERROR_ERROR_RETRIEVE_LIST("E0007"),
    ERROR_ERROR_RETRIEVE("E0008"),
    ERROR_ERROR_UPDATE_STATUS("E0009"),
    ERROR_STATUS_NOT_FOUND("E0010"),
    ERROR_THRESHOLD_EXCEEDED("E0011"),
    ERROR_DUPLICATE_MESSAGE_ID("E0012"),
    ERROR_TIME_DIFFERENCE_BETWEEN_SERVER_AND_CLIENT("E0013"),
    ERROR_UNABLE_TO_FIND_ACTIVE_DEVICES_FOR_RECIPIENT("E0014"),
    ERROR_SENDER_NO_PERMISSIONS_TO_SEND_MESSAGES("E0015"),
    ERROR_SENDER_NO_PERMISSION_TO_SEND_MESSAGES_TO_RESTRICTED_CONTACT_GROUP("E0016"),
    ERROR_ACCESS_DENIED("E0103"),
    ERROR_METHOD_DOES_NOT_EXIST("E0310"),

    // UNKNOWN
    UNKNOWN("UNKNOWN");;

    /**
     * The code string the server sends, compared as-is in getErrorFromCode.
     */
    public String code;
    MessagingApiErrors(String code) {
        this.code = code;
    }

    /**
     * Scans every constant with exact, case-sensitive matching, so "E0005" gives
     * ERROR_MESSAGE_NOT_FOUND, while "e0005", null or an unlisted code gives UNKNOWN.
     */
    public static MessagingApiErrors getErrorFromCode(String code) {
        for (MessagingApiErrors error : MessagingApiErrors.values()) {
            if (error.code.equals(code)) {
                return error;
            }
        }

        return UNKNOWN;
    }
}
