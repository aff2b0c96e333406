/*
 * Drives message fetching with a three-state machine and holds a sync wakelock until fetching has
 * stopped and counted messages are processed. startOrDeferSync fetches at once when WAITING and
 * otherwise marks PENDING_RECEIVAL. Fetched batches come in through onMessagesArrived, are counted
 * and passed to MessageReceiver, whose callback onAllMessagesReceived either fetches again for a
 * deferred request or returns to WAITING. pendingMessageCount rises on arrival and falls in
 * onMessageReceived, and the wakelock is released only when the state is WAITING and the count is
 * zero or less. The constructor registers this object as the MessagingAPI listener.
 */
package com.prireto.sc3.webservices.messaging;

import com.soltavia.csg4.services.CsgProvider;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prireto.sc3.conversations.ConversationsAgent;
import com.prireto.sc3.conversations.MessageReceiver;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.logging.records.messaging.AllMessagesReceivedRecord;
import com.prireto.sc3.storage.dao.DbConversationItemType;
import com.prireto.sc3.storage.dao.DbMessageApiItem;
import com.prireto.sc3.storage.dao.DbMessageStatus;
import com.prireto.sc3.storage.repository.ConversationItemRepository;
import com.prireto.sc3.storage.repository.ConversationItemRepositoryImpl;
import com.prireto.sc3.storage.repository.ConversationRepository;
import com.prireto.sc3.utils.SyncWakelockHandler;
import com.prireto.sc3.utils.Utils;
import com.prireto.sc3.webservices.messaging.structs.IncomingMessageDto;
import com.prireto.sc3.webservices.messaging.structs.IncomingMessageDtoArray;
import com.prireto.sc3.webservices.messaging.structs.MessageResponse;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageSyncManager implements MessagingAPI.Listener {

    public final MessagingAPI messagingApi;

    public MessageReceiver messageReceiver;

    public final ConversationsAgent conversationsAgent;

    public final MessageSyncStateMachine stateMachine;

    public final ConversationItemRepository conversationItemRepository;

    /**
     * Number of TEXT_CONTACT_REQUEST, KEY_UP and KEY_DOWN messages counted on arrival and not yet
     * reported through onMessageReceived.
     */
    public int pendingMessageCount;

    public ExecutorService executor;

    public MessageSyncManager(MessagingAPI messagingAPI, ConversationsAgent conversationsAgent,
                              ConversationItemRepository conversationItemRepository,
                              ConversationRepository conversationRepository) {
        // A single non-daemon thread at normal priority, so status lookups submitted by
        // checkUndeliveredStatuses run one at a time in submission order.
        ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder();
        threadFactoryBuilder.setDaemon(false);
        threadFactoryBuilder.setPriority(5);
        threadFactoryBuilder.setNameFormat("MessageSyncManager");
        ExecutorService singleThreadPool = Executors.newSingleThreadExecutor(threadFactoryBuilder.build());

        stateMachine = new MessageSyncStateMachine();

        messageReceiver = new MessageReceiver(
                this::onAllMessagesReceived,
                this::startOrDeferSync
        );

        pendingMessageCount = 0;

        this.messagingApi = messagingAPI;
        this.conversationItemRepository = conversationItemRepository;
        // Replaces any listener already set on the MessagingAPI, so its incoming batches and
        // callbacks come to this manager.
        this.messagingApi.listener = this;
        this.conversationsAgent = conversationsAgent;

        executor = singleThreadPool;
    }

    @Override
    public void onMessageReceived(String sender, MessageResponse messageResponse) {
        if (messageResponse != null) {
            switch (messageResponse.getMimeType()) {
                case TEXT_CONTACT_REQUEST:
                case KEY_UP:
                case KEY_DOWN:
                    // Math.max keeps the count from going below zero when more completions than
                    // counted arrivals are reported, for example 0 stays 0.
                    pendingMessageCount = Math.max(pendingMessageCount - 1, 0);
                    break;
                default:
                    break;
            }
        }

        // Forwarded to the agent even when messageResponse is null.
        conversationsAgent.onMessageReceived(sender, messageResponse);

        // releaseWakelockIfIdle also checks the state, so the wakelock is kept if a fetch is still
        // running.
        if (pendingMessageCount == 0) {
            releaseWakelockIfIdle();
        }
    }

    /**
     * Timeouts and generic errors are ignored here and not passed to the agent.
     */
    @Override
    public void onTimeout() {

    }

    @Override
    public void onGenericError() {

    }

    @Override
    public void onNoConnection() {
        conversationsAgent.onNoConnection();
    }

    @Override
    public void onSslError(String cause, Throwable error) {
        conversationsAgent.onSslError(cause, error);
    }


    @Override
    public synchronized void onAllMessagesReceived() {
        Logger.logRecordable(new AllMessagesReceivedRecord());
        // If more messages are pending at this point -> Immediately start fetching them too.
        if (MessageSyncStateMachine.MessageSyncState.PENDING_RECEIVAL == stateMachine.getState()) {
            requestAllMessages();
        } else {
            stateMachine.markWaiting();
            releaseWakelockIfIdle();
        }

        // The agent is told in both branches, after the state has changed.
        conversationsAgent.onAllMessagesReceived();
    }

    public final void releaseWakelockIfIdle() {
        // Both conditions are needed: with state WAITING and a count of 2, the wakelock is kept
        // until two more onMessageReceived calls bring the count to 0.
        if (stateMachine.getState() == MessageSyncStateMachine.MessageSyncState.WAITING && pendingMessageCount <= 0) {
            SyncWakelockHandler.getInstance().releaseWakelock();
        }
    }

    public final void requestAllMessages() {
        // The state changes before the fetch is queued, so a startOrDeferSync during the fetch
        // sees RECEIVING and defers.
        stateMachine.markReceiving();
        messagingApi.fetchAllMessages();
    }

    public synchronized void startOrDeferSync() {

        // Taking the WAITING branch first means markPendingReceival is only reached from RECEIVING
        // or PENDING_RECEIVAL and does not throw.
        if (stateMachine.getState() == MessageSyncStateMachine.MessageSyncState.WAITING) {
            requestAllMessages();
        } else {
            stateMachine.markPendingReceival();
        }
    }

    public synchronized void checkUndeliveredStatuses() {
        startOrDeferSync();

        Logger.logMessage("[DEBUG] - " ,"Getting status for undelivered messages");
        // The database query and status requests run on the executor thread, so this method
        // returns at once and resendUnsentMessages may run before any status request is queued.
        executor.execute(() -> {
            // Needs the repository to be a ConversationItemRepositoryImpl, otherwise the cast
            // throws on the executor thread. It selects messages, attachments and key exchanges
            // from the last week that are still SENT.
            List<DbMessageApiItem> itemsToFetchStatus = ((ConversationItemRepositoryImpl) conversationItemRepository).listItemsSince(
                    Utils.getDateOneWeekAgo(),
                    Arrays.asList(DbConversationItemType.MESSAGE, DbConversationItemType.ATTACHMENT, DbConversationItemType.KEY_EXCHANGE),
                    DbMessageStatus.SENT
            );

            for (DbMessageApiItem item : itemsToFetchStatus) {
                Logger.logMessage("[DEBUG] - " ,"Getting status for guid " + item.getGuid());
                messagingApi.fetchStatusForGuid(item.getGuid());
            }
        });

        conversationsAgent.resendUnsentMessages();
    }

    @Override
    public synchronized void onMessagesArrived(IncomingMessageDtoArray messages) {

        try {
            if (messages.getMessages().length > 0) {

                for (IncomingMessageDto message : messages.getMessages()) {
                    // Each counted message raises pendingMessageCount until onMessageReceived
                    // lowers it.
                    switch (message.getMimeType()) {
                        case TEXT_CONTACT_REQUEST:
                        case KEY_UP:
                        case KEY_DOWN:
                            pendingMessageCount++;
                            break;
                        default:
                            break;
                    }
                }
            }

            // Runs even for an empty batch.
            messageReceiver.handleMessages(messages);
        } catch (Exception e) {
            Logger.logMessage(this.getClass().getSimpleName(),
                    String.format("Unable to process received message. %s", e.getMessage()));
        }
    }

    @Override
    public void onConversationItem(String uuid, DbConversationItemType type) {
        conversationsAgent.onConversationItem(uuid, type);
    }
}
