/*
 * Builds messaging requests (fetch all messages, contact accepts, status by guid) and queues them
 * on a static Volley queue, and holds the one Listener that receives incoming messages.
 * dispatchIncomingMessages hands decoded batches to that listener and logs any exception it
 * throws. Of the API callbacks only SSL errors are forwarded; timeout, generic error and
 * no-connection stop here. The nested enums map wire strings to constants and fall back to UNKNOWN
 * for unmatched input.
 */
package com.prireto.sc3.webservices.messaging;

import com.android.volley.RequestQueue;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.crypto.CryptoServiceImpl;
import com.prireto.sc3.crypto.sCore;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.storage.dao.DbConversationItemType;
import com.prireto.sc3.webservices.ApiListener;
import com.prireto.sc3.webservices.BaseApiRequest;
import com.prireto.sc3.webservices.messaging.requests.MessagingAPIRequest;
import com.prireto.sc3.webservices.messaging.requests.MessagingAPIRequestContactAccept;
import com.prireto.sc3.webservices.messaging.requests.MessagingAPIRequestGetAllMessages;
import com.prireto.sc3.webservices.messaging.requests.MessagingAPIRequestGetStatusForGUID;
import com.prireto.sc3.webservices.messaging.structs.IncomingMessageDtoArray;
import com.prireto.sc3.webservices.messaging.structs.MessageResponse;

import java.util.Iterator;
import java.util.Map;

public class MessagingAPI implements MessagingAPIRequest.MessageAPIListener {
    public static RequestQueue requestQueue;
    public String localId;
    public Listener listener;

    public MessagingAPI() {
        super();

        // Both casts throw ClassCastException if the provider returns other implementations of the
        // crypto service or core.
        this.localId = ((sCore) ((CryptoServiceImpl) CsgProvider.INSTANCE.getCryptoService()).getCryptoCore()).getVersion();

        // Reassigned on every construction, unlike ContactApi, which keeps the first queue it
        // gets.
        requestQueue = CsgProvider.INSTANCE.getHttpClientHolder().getRequestQueue();
    }

    @Override
    public void onTimeout() {}

    @Override
    public void onGenericError() {}

    @Override
    public void onNoConnection() {}

    @Override
    public void onSslError(String cause, Throwable error) {
        if (this.listener != null) {
            this.listener.onSslError(cause, error);
        }
    }

    /**
     * Synchronized, so batches are handed over one at a time per instance; with no listener the
     * batch is dropped without a log entry.
     */
    public synchronized void dispatchIncomingMessages(IncomingMessageDtoArray decodedMessages) {
        try {
            if (listener != null) {
                listener.onMessagesArrived(decodedMessages);
            }
        } catch (Exception e) {
            Logger.logMessage("MessagingAPI",
                    String.format("Unable to process received message. %s", e.getMessage()));
        }
    }

    public void fetchAllMessages() {
        BaseApiRequest getMessageApiRequest = new MessagingAPIRequestGetAllMessages();

        requestQueue.add(getMessageApiRequest.request);
    }

    public void sendContactAccepts(Map<String, String> contactAccepts) {
        // One Message per map entry, in keySet iteration order; an empty map still sends a request
        // with an empty array.
        Message[] messages = new Message[contactAccepts.size()];
        // i starts at 1 and rises with the iterator, so two entries become positions "1" and "2"
        // stored at indexes 0 and 1.
        int i = 1;
        for (Iterator<String> iterator = contactAccepts.keySet().iterator(); iterator.hasNext(); i++) {
            String guid = iterator.next();
            String data = contactAccepts.get(guid);
            messages[i-1] = new Message(data, guid, String.valueOf(i), null);
        }

        BaseApiRequest messageApiRequest = new MessagingAPIRequestContactAccept(messages);
        requestQueue.add(messageApiRequest.request);
    }

    public void fetchStatusForGuid(final String guid) {
        BaseApiRequest statusRequest = new MessagingAPIRequestGetStatusForGUID(guid);
        requestQueue.add(statusRequest.request);
    }

    /**
     * Messages are matched on the type strings.
     */
    public enum MimeType {
        TEXT_PLAIN("text/plain"),
        TEXT_CONTACT_REQUEST("text/contact-request"),
        TEXT_CONTACT_RESPONSE("text/contact-response"),
        TEXT_CONTACT_UNKNOWN("text/contact-unknown"),
        TEXT_CONTACT_BLOCK("text/contact-block"),
        TEXT_ECS_REQUEST("text/ecs-request"),
        TEXT_ECS_RESPONSE("text/ecs-response"),
        TEXT_ECS_NOTIFICATION("text/ecs-notification"),
        ERROR_UNSUPPORTED("error/unsupported"),
        CALL_SETUP("call/setup"),
        KEY_UP("key/up"),
        KEY_DOWN("key/down"),
        ATTACHMENT("attachment/metadata"),
        UNKNOWN("unknown");

        public String type;

        MimeType(String mimeType) {
            this.type = mimeType;
        }

        public String getType() {
            return this.type;
        }

        /**
         * Linear scan with exact, case-sensitive equals; an unmatched value such as "text/html",
         * or null, gives UNKNOWN.
         */
        public static MimeType getMimeType(String type) {

            for (MimeType mimeType : MimeType.values()) {
                if (mimeType.getType().equals(type)) {
                    return mimeType;
                }
            }

            return UNKNOWN;
        }
    }

    public enum Status {
        ATTACHMENT_PULLED("P"),
        READ("R"),
        UNREAD("U"),
        DELIVERED("D"),
        CRYPTO_ERROR("C"),
        ON_SERVER("S"),
        EXPIRED("E"),
        UNSUPPORTED("X"),
        UNKNOWN("UNKNOWN");

        public String code;

        Status(String type) {
            this.code = type;
        }

        public String getType() {
            return this.code;
        }

        /**
         * Same lookup for status codes: "D" gives DELIVERED, while "d" or null gives UNKNOWN.
         */
        public static Status getStatus(String code) {

            for (Status status : Status.values()) {
                if (status.getType().equals(code)) {
                    return status;
                }
            }

            return UNKNOWN;
        }
    }

    /**
     * MessageSyncManager implements this to receive arriving batches, per-message results and the
     * end-of-fetch signal.
     */
    public interface Listener extends ApiListener {
        void onMessagesArrived(IncomingMessageDtoArray messages);
        void onMessageReceived(String uuid, MessageResponse messageResponse);
        void onAllMessagesReceived();
        void onConversationItem(final String uuid, final DbConversationItemType position);
    }
}
