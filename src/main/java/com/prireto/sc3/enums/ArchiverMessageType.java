/*
 * Kinds of archived events, written out as lowercase constant names and read back by fromString.
 */
package com.prireto.sc3.enums;

public enum ArchiverMessageType {
    NONE,
    MESSAGE_INCOMING,
    MESSAGE_OUTGOING,
    ATTACHMENT_INCOMING,
    ATTACHMENT_OUTGOING,
    CALL_INCOMING,
    CALL_OUTGOING;

    @Override
    public String toString() {
        // E.g. CALL_OUTGOING prints as "call_outgoing".
        return super.toString().trim().toLowerCase();
    }

    /**
     * Upper-cases its input, so "message_incoming" maps back to MESSAGE_INCOMING; null, blank or
     * unmatched text, including text with surrounding spaces, since valueOf gets it untrimmed,
     * yields NONE rather than throwing.
     */
    public static ArchiverMessageType fromString(String type) {
        try {
            if (type == null || type.trim().isEmpty()) return ArchiverMessageType.NONE;
            else return ArchiverMessageType.valueOf(type.toUpperCase());
        } catch (Exception exc) {
            return ArchiverMessageType.NONE;
        }
    }
}
