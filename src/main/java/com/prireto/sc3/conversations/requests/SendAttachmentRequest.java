/*
 * Send request for an attachment: remoteId is the attachment's guid and conversationItem the
 * attachment itself. getType always returns 4, ignoring the inherited type field.
 */
package com.prireto.sc3.conversations.requests;

import com.prireto.sc3.storage.dao.DbAttachment;

public class SendAttachmentRequest extends SendRequest {
    public final DbAttachment attachment;

    @Override // com.prireto.sc3.conversations.requests.SendRequest
    public int getType() {
        return 4;
    }

    public SendAttachmentRequest(DbAttachment dbAttachment) {
        this.attachment = dbAttachment;
        this.remoteId = dbAttachment.guid;
        this.conversationItem = dbAttachment;
    }
}
