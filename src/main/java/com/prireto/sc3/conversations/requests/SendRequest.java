/*
 * Mutable holder for an outgoing send: type, ids, MIME type, conversation item and text fields,
 * all public and set by callers.
 */
package com.prireto.sc3.conversations.requests;

import com.prireto.sc3.enums.ArchiverMessageType;
import com.prireto.sc3.storage.dao.DbConversationItem;
import com.prireto.sc3.webservices.messaging.MessagingAPI;

public class SendRequest {
    public ArchiverMessageType archiverType;
    public int count;
    public String extra;
    public String label;
    public double sortTime;
    public String subject;
    public String tag;
    public String textValue;
    public long timestampMillis;
    public String itemGuid = null;
    public int type = 0;
    public String remoteId = null;
    public MessagingAPI.MimeType mimeType = null;
    public DbConversationItem conversationItem = null;

    /**
     * Returns the type field, 0 unless a caller changes it; SendAttachmentRequest overrides this
     * to return 4.
     */
    public int getType() {
        return this.type;
    }
}
