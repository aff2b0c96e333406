/*
 * Reports message statuses, keyed by message guid, to the messaging status endpoint in batches and
 * saves the accepted ones to the local message store. enqueueAll adds requests and schedules run()
 * on the single worker. processQueue moves up to five pending requests into activeRequests, marks
 * them STARTED and sends every NOT_STARTED active request in one call. Results come back through
 * handleResponses, which saves, retries, drops or keeps each guid and then schedules another run.
 * When both collections are empty, an OnStatusSettingCompleteEvent is posted on the event bus.
 */
package com.prireto.sc3.conversations;

import com.android.volley.RequestQueue;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.message.MessageServiceImpl;
import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;
import com.prireto.sc3.conversations.responses.SetStatusForGuidResponse;
import com.prireto.sc3.eventbus.events.statuses.OnStatusSettingCompleteEvent;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.logging.records.messaging.PutStatusRequestRecord;
import com.prireto.sc3.logging.records.messaging.SetStatusMessageRecord;
import com.prireto.sc3.utils.Utils;
import com.prireto.sc3.webservices.ApiRequest;
import com.prireto.sc3.webservices.messaging.MessagingAPI;
import com.prireto.sc3.webservices.messaging.MessagingApiErrors;
import com.prireto.sc3.webservices.messaging.structs.MessageStatus;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StatusSetter implements Runnable, ApiStatusResponseHandler.SetStatusResponseListener {
    /**
     * Error codes after which handleError discards the request: it leaves activeRequests, nothing
     * is saved and it is not sent again.
     */
    public static final Set<MessagingApiErrors> dropErrors = new HashSet(Arrays.asList(MessagingApiErrors.ERROR_DUPLICATE_MESSAGE_ID, MessagingApiErrors.ERROR_SENDER_NO_PERMISSIONS_TO_SEND_MESSAGES, MessagingApiErrors.ERROR_ACCESS_DENIED, MessagingApiErrors.UNKNOWN));
    /**
     * Error codes that send the request back to pendingRequests through requeue, until it has been
     * sent five times.
     */
    public static final Set<MessagingApiErrors> retryErrors = new HashSet(Arrays.asList(MessagingApiErrors.ERROR_ERROR_SAVE, MessagingApiErrors.ERROR_ERROR_DELETE, MessagingApiErrors.ERROR_ERROR_RETRIEVE_LIST, MessagingApiErrors.ERROR_ERROR_RETRIEVE, MessagingApiErrors.ERROR_ERROR_UPDATE_STATUS, MessagingApiErrors.ERROR_UNABLE_TO_FIND_ACTIVE_DEVICES_FOR_RECIPIENT, MessagingApiErrors.ERROR_TIME_DIFFERENCE_BETWEEN_SERVER_AND_CLIENT, MessagingApiErrors.ERROR_STATUS_NOT_FOUND, MessagingApiErrors.ERROR_THRESHOLD_EXCEEDED));
    /**
     * For a missing message, handleError saves the status that was requested, as if the server had
     * accepted it.
     */
    public static final Set<MessagingApiErrors> notFoundErrors = new HashSet(Collections.singletonList(MessagingApiErrors.ERROR_MESSAGE_NOT_FOUND));
    /**
     * Requests taken from the queue and not yet settled, keyed by guid, so at most one request per
     * guid is active and a later one replaces the entry; processQueue stops filling it at five.
     */
    public final Map<String, SetStatusRequest> activeRequests;
    public final String baseUrl;
    public final EventBus eventBus;
    public final ExecutorService executor;
    public final Gson gson;
    /**
     * Guards put, remove and the STARTED flag on activeRequests entries, which both the worker and
     * response callbacks change.
     */
    public final Lock lock;
    /**
     * FIFO of waiting requests; every access synchronizes on the list itself, not on lock.
     */
    public final List<SetStatusRequest> pendingRequests;
    public final RequestQueue requestQueue;
    public final String userDid;
    public final String userUid;

    /**
     * One status update for one message guid. Equality looks only at guid and target status, not
     * progress, so enqueue skips a request equal to one already waiting.
     */
    public static class SetStatusRequest {
        public final String guid;
        public final MessagingAPI.Status messageStatus;
        public Status status = Status.NOT_STARTED;
        /**
         * Incremented each time the request is moved into activeRequests; requeue stops retrying
         * once it reaches 5.
         */
        public int attempts = 0;

        public SetStatusRequest(String guid, MessagingAPI.Status messageStatus) {
            this.guid = guid;
            this.messageStatus = messageStatus;
        }

        public Status getStatus() {
            return this.status;
        }

        public int getAttempts() {
            return this.attempts;
        }

        public enum Status {
            NOT_STARTED,
            STARTED
        }

        @Override // java.lang.Object
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof SetStatusRequest)) {
                return false;
            }
            SetStatusRequest setStatusRequest = (SetStatusRequest) obj;
            return this.guid.equals(setStatusRequest.guid) && this.messageStatus.equals(setStatusRequest.messageStatus);
        }
    }

    public StatusSetter(EventBus eventBus) {
        // uid and did are read once here and sent as query parameters on every status call.
        this.userUid = PrivateStorage.INSTANCE.getString(PrivateKey.USER_UID);
        this.userDid = PrivateStorage.INSTANCE.getString(PrivateKey.USER_DID);
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        ArrayBlockingQueue arrayBlockingQueue = new ArrayBlockingQueue(1);
        ThreadFactoryBuilder builder = new ThreadFactoryBuilder();
        builder.setDaemon(false);
        builder.setPriority(Thread.NORM_PRIORITY);
        builder.setNameFormat("StatusSetter-%d");
        // Single worker with room for one queued run; further submissions are discarded
        this.executor = new ThreadPoolExecutor(1, 1, 0L, timeUnit, arrayBlockingQueue, builder.build(), new ThreadPoolExecutor.DiscardPolicy());
        this.requestQueue = CsgProvider.INSTANCE.getHttpClientHolder().getRequestQueue();
        this.lock = new ReentrantLock();
        this.pendingRequests = new ArrayList();
        this.activeRequests = new ConcurrentHashMap();
        this.gson = new Gson();
        this.baseUrl = CsgProvider.INSTANCE.getUrlProvider().getStatusUrl();
        this.eventBus = eventBus;
    }

    /**
     * Returns whether the request was added, so enqueueAll knows whether to schedule a run. Only
     * pendingRequests is checked, so a request already active can be queued again.
     */
    public final boolean enqueue(SetStatusRequest setStatusRequest) {
        boolean z;
        List<SetStatusRequest> list2 = this.pendingRequests;
        synchronized (list2) {
            if (!this.pendingRequests.contains(setStatusRequest)) {
                Logger.logRecordable(new PutStatusRequestRecord(setStatusRequest.guid, setStatusRequest.messageStatus));
                this.pendingRequests.add(setStatusRequest);
                z = true;
            } else {
                z = false;
            }
        }
        return z;
    }

    public final boolean isPendingEmpty() {
        boolean isEmpty;
        List<SetStatusRequest> list = this.pendingRequests;
        synchronized (list) {
            isEmpty = this.pendingRequests.isEmpty();
        }
        return isEmpty;
    }

    /**
     * Puts every STARTED active request back in the queue, then schedules a run. It shares the
     * object monitor with handleResponses, so the two never interleave.
     */
    public synchronized void resumeActive() {
        for (Map.Entry<String, SetStatusRequest> entry : this.activeRequests.entrySet()) {
            if (entry.getValue().status == SetStatusRequest.Status.STARTED) {
                requeue(entry.getKey());
            }
        }
        this.executor.execute(this);
    }

    @Override // java.lang.Runnable
    public void run() {
        processQueue();
    }

    /**
     * Moves the guid's active request to the end of the queue as NOT_STARTED; does nothing if the
     * guid isn't active. Example: after the fifth send attempts is 5, so a retryable error on that
     * send ends the request. It does not schedule a run; callers do.
     */
    public void requeue(String str) {
        SetStatusRequest removeActive = removeActive(str);
        if (removeActive == null || removeActive.attempts >= 5) {
            return;
        }
        List<SetStatusRequest> list = this.pendingRequests;
        synchronized (list) {
            List<SetStatusRequest> list2 = this.pendingRequests;
            removeActive.status = SetStatusRequest.Status.NOT_STARTED;
            list2.add(removeActive);
        }
    }

    /**
     * Starts the worker only if at least one request was actually added; a collection of
     * duplicates triggers no run.
     */
    public void enqueueAll(Collection<SetStatusRequest> collection) {
        boolean z = false;
        for (SetStatusRequest setStatusRequest : collection) {
            z |= enqueue(setStatusRequest);
        }
        if (z) {
            this.executor.execute(this);
        }
    }

    public void processQueue() {
        while (!isPendingEmpty() && this.activeRequests.size() < 5) {
            SetStatusRequest remove;
            List<SetStatusRequest> list2 = this.pendingRequests;
            synchronized (list2) {
                remove = this.pendingRequests.remove(0);
            }
            try {
                this.lock.lock();
                String str = remove.guid;
                remove.status = SetStatusRequest.Status.NOT_STARTED;
                // Each move into the active map counts as one attempt.
                remove.attempts++;
                this.activeRequests.put(str, remove);
            } finally {
                this.lock.unlock();
            }
        }
        // Active requests still NOT_STARTED are batched into one call and flagged STARTED first,
        // so a later run won't send them again while it is pending. If all are STARTED, nothing is
        // sent and no run is scheduled here.
        if (!this.activeRequests.isEmpty()) {
            ArrayList arrayList2 = new ArrayList();
            Iterator<String> it = this.activeRequests.keySet().iterator();
            while (it.hasNext()) {
                String next = it.next();
                SetStatusRequest setStatusRequest = this.activeRequests.get(next);
                if (setStatusRequest != null && setStatusRequest.getStatus() == SetStatusRequest.Status.NOT_STARTED && setStatusRequest.getAttempts() <= 5) {
                    arrayList2.add(setStatusRequest);
                    try {
                        this.lock.lock();
                        if (this.activeRequests.get(next) != null) {
                            this.activeRequests.get(next).status = SetStatusRequest.Status.STARTED;
                        }
                    } finally {
                        this.lock.unlock();
                    }
                }
            }
            if (!arrayList2.isEmpty()) {
                HashMap hashMap = new HashMap();
                hashMap.put("uid", this.userUid);
                hashMap.put("did", this.userDid);
                // ApiRequest gets both URLs: one with the uid and did parameters and the same URL
                // with its query stripped.
                URL buildUrlWithParams = ApiRequest.buildUrlWithParams(this.baseUrl, hashMap);
                URL stripQueryParams = ApiRequest.stripQueryParams(buildUrlWithParams);
                ArrayList arrayList3 = new ArrayList();
                Iterator it2 = arrayList2.iterator();
                while (it2.hasNext()) {
                    SetStatusRequest setStatusRequest2 = (SetStatusRequest) it2.next();
                    arrayList3.add(new MessageStatus(setStatusRequest2.guid, setStatusRequest2.messageStatus));
                }
                // The body is a JSON array holding one MessageStatus (guid and status) per batched
                // request.
                String json = this.gson.toJson(arrayList3);
                // The same handler is passed as both success and error listener.
                ApiStatusResponseHandler apiStatusResponseHandler = new ApiStatusResponseHandler(this, this.gson);
                this.requestQueue.add(new ApiRequest(2, stripQueryParams, buildUrlWithParams, json, apiStatusResponseHandler, apiStatusResponseHandler, ApiRequest.APIType.MESSAGING));
            }
        } else if (!isPendingEmpty()) {
            this.executor.execute(this);
        } else if (isPendingEmpty() && this.activeRequests.isEmpty()) {
            Logger.logMessage(StatusSetter.class.getSimpleName(), "Finished setting status for messages received");
            this.eventBus.post(new OnStatusSettingCompleteEvent());
        }
    }

    public final SetStatusRequest removeActive(String str) {
        SetStatusRequest remove;
        try {
            this.lock.lock();
            remove = this.activeRequests.remove(str);
        } finally {
            this.lock.unlock();
        }
        return remove;
    }

    /**
     * Guids in the response that are no longer active are skipped. A result of 1 saves the status
     * the server returned; any other result goes to handleError with its code. Afterwards a run is
     * scheduled to send requeued or waiting requests, unless handleError throws first.
     */
    public synchronized void handleResponses(Map<String, SetStatusForGuidResponse> map) {
        for (String str : map.keySet()) {
            SetStatusRequest setStatusRequest = this.activeRequests.get(str);
            if (setStatusRequest != null) {
                SetStatusForGuidResponse setStatusForGuidResponse = map.get(str);
                if (setStatusForGuidResponse.getResult() == 1) {
                    saveStatus(str, MessagingAPI.Status.getStatus(setStatusForGuidResponse.getStatus()));
                } else {
                    handleError(str, MessagingApiErrors.getErrorFromCode(setStatusForGuidResponse.getCode()));
                }
            }
        }
        this.executor.execute(this);
    }

    /**
     * Removing the guid from activeRequests ends the request after the status is logged and
     * written to the local message record.
     */
    public void saveStatus(String str, MessagingAPI.Status status) {
        Logger.logRecordable(new SetStatusMessageRecord(status, str));
        ((MessageServiceImpl) CsgProvider.INSTANCE.getMessageService()).updateMessageStatus(str, Utils.toDbMessageStatus(status));
        this.activeRequests.remove(str);
    }

    public final void handleError(String str, MessagingApiErrors messagingApiErrors) {
        if (retryErrors.contains(messagingApiErrors)) {
            requeue(str);
        } else if (dropErrors.contains(messagingApiErrors)) {
            removeActive(str);
        } else if (notFoundErrors.contains(messagingApiErrors)) {
            SetStatusRequest setStatusRequest = this.activeRequests.get(str);
            if (setStatusRequest != null) {
                saveStatus(str, setStatusRequest.messageStatus);
            }
        } else {
            // Any other error leaves the request active and STARTED, so only resumeActive() sends
            // it again.
            if (messagingApiErrors == MessagingApiErrors.ERROR_INVALID_API_KEY || messagingApiErrors == MessagingApiErrors.ERROR_INSUFFICIENT_PRIVILEGES || messagingApiErrors == MessagingApiErrors.ERROR_VALIDATION_FAILED || messagingApiErrors == MessagingApiErrors.ERROR_METHOD_DOES_NOT_EXIST) {
                throw new RuntimeException();
            }
        }
    }
}
