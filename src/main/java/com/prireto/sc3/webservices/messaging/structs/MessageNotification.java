/*
 * Gson target for a pushed notification: a type from SStack.NotificationType and a payload
 * carrying a message guid and its status.
 */
package com.prireto.sc3.webservices.messaging.structs;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.sstack.SStack;
import com.prireto.sc3.webservices.messaging.MessagingAPI;

public class MessageNotification {
    @SerializedName("type")
    public SStack.NotificationType type;

    @SerializedName("payload")
    public Payload payload;

    public SStack.NotificationType getType() {
        return type;
    }

    public Payload getPayload() {
        return payload;
    }

    public class Payload {
        @SerializedName("guid")
        public String guid;

        /**
         * Gson maps this straight to the enum, so a status string it doesn't recognise comes out
         * as null. MessageStatus, by contrast, keeps the raw string and converts it on read.
         */
        @SerializedName("status")
        public MessagingAPI.Status status;

        public String getGuid() {
            return guid;
        }

        public MessagingAPI.Status getStatus() {
            return status;
        }
    }
}
