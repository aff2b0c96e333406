/*
 * Gson target for a batch of incoming messages, together with the server's result code and a flag
 * for messages still waiting.
 */
package com.prireto.sc3.webservices.messaging.structs;

import com.google.gson.annotations.SerializedName;

public class IncomingMessageDtoArray {

    @SerializedName("messages")
    public IncomingMessageDto[] messages;

    @SerializedName("result")
    public int result;

    @SerializedName("messages_remaining")
    public int moreMessages;

    /**
     * These defaults stay when a key is missing from the JSON: result stays -1 and moreMessages
     * stays 0.
     */
    public IncomingMessageDtoArray() {
        this.result = -1;
        this.moreMessages = 0;
    }

    public IncomingMessageDto[] getMessages() {
        return messages;
    }

    public int getResult() {
        return result;
    }

    /**
     * Only the value 1 means more messages remain; 0, 2 or any other value gives false.
     */
    public boolean hasRemainingMessages() {
        return this.moreMessages == 1;
    }

    public void setMessages(IncomingMessageDto[] messages) {
        this.messages = messages;
    }
}
