package com.prireto.sc3.webservices.contact;

/**
 * Error codes of the alias lookup. AddContactFragment branches on them: the alias is not
 * registered, the contact is restricted, the reply was unexpected.
 */
public enum ContactApiError {

    ERROR_NOT_REGISTERED("E0401"),
    ERROR_CONTACT_RESTRICTED("E0402"),
    ERROR_UNEXPECTED_RESPONSE("E0403"),
    UNKNOWN("UNKNOWN");

    public String code;

    ContactApiError(String code) {
        this.code = code;
    }

    /**
     * An unmatched or null code gives UNKNOWN.
     */
    public static ContactApiError getErrorFromCode(String code) {
        for (ContactApiError error : values()) {
            if (error.code.equals(code)) {
                return error;
            }
        }
        return UNKNOWN;
    }
}
