/*
 * Coordinates outgoing conversation traffic: it sends gateway requests and key exchanges, stores
 * key-exchange records, retries unsent or failed items, and reacts to bus events. All
 * collaborators come from the CsgProvider singleton at construction, and the agent registers on
 * the default EventBus so its onEvent methods get called. Work runs on two threads. A
 * single-thread executor handles resends and contact-key batches in submission order. A
 * HandlerThread looper serializes database resets and archiver attachment creation, and it also
 * drives every per-conversation QueueSystem. Outgoing items end up in sendItem, which uses the
 * messaging bridge, or in sendGatewayRequest, which uses the send controller.
 */
package com.prireto.sc3.conversations;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.soltavia.csg4.api.CsgSendController;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.attachment.CsgAttachmentDataResult;
import com.soltavia.csg4.services.call.CsgCallDirection;
import com.soltavia.csg4.services.crypto.CryptoServiceImpl;
import com.soltavia.csg4.services.messaging.CsgMessagingServiceBridge;
import com.soltavia.csg4.services.user_details.UserDetailsImpl;
import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prireto.sc3.contacts.ContactsAgent;
import com.prireto.sc3.conversations.requests.GatewayRequest;
import com.prireto.sc3.conversations.requests.SendContactRequestGatewayRequest;
import com.prireto.sc3.conversations.requests.SendContactResponseGatewayRequest;
import com.prireto.sc3.crypto.CryptoCore;
import com.prireto.sc3.crypto.enums.CoreReturnEnum;
import com.prireto.sc3.crypto.exceptions.CryptoCoreException;
import com.prireto.sc3.crypto.sCore;
import com.prireto.sc3.crypto.struct.CryptoStruct;
import com.prireto.sc3.enums.ArchiverMessageType;
import com.prireto.sc3.eventbus.events.contacts.ContactDeletedEvent;
import com.prireto.sc3.eventbus.events.conversations.ConversationArchivedEvent;
import com.prireto.sc3.eventbus.events.conversations.ConversationDeletedEvent;
import com.prireto.sc3.eventbus.events.conversations.ConversationSslCertErrorEvent;
import com.prireto.sc3.identifiers.Uid;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.profile.ProfileCard;
import com.prireto.sc3.profile.UserCryptoDetails;
import com.prireto.sc3.queue.QueueSystem;
import com.prireto.sc3.storage.dao.DbAttachment;
import com.prireto.sc3.storage.dao.DbAttachmentDao;
import com.prireto.sc3.storage.dao.DbAttachmentStatus;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbContactKey;
import com.prireto.sc3.storage.dao.DbConversation;
import com.prireto.sc3.storage.dao.DbConversationItemType;
import com.prireto.sc3.storage.dao.DbKeyExchange;
import com.prireto.sc3.storage.dao.DbKeyExchangeType;
import com.prireto.sc3.storage.dao.DbMessageApiItem;
import com.prireto.sc3.storage.dao.DbMessageStatus;
import com.prireto.sc3.storage.repository.ConversationItemRepository;
import com.prireto.sc3.storage.repository.ConversationItemRepositoryImpl;
import com.prireto.sc3.storage.repository.ConversationRepository;
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl;
import com.prireto.sc3.utils.ArchiverUtils;
import com.prireto.sc3.utils.NotificationPoster;
import com.prireto.sc3.utils.Utils;
import com.prireto.sc3.webservices.NetworkFunctions;
import com.prireto.sc3.webservices.messaging.MessagingAPI;
import com.prireto.sc3.webservices.messaging.structs.IncomingMessageDtoArray;
import com.prireto.sc3.webservices.messaging.structs.MessageResponse;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;

public class ConversationsAgent
    implements MessagingAPI.Listener
{
    public final EventBus eventBus = EventBus.getDefault();
    public final CsgSendController sendController;
    public final CryptoCore cryptoCore;
    public final MessagingAPI messagingApi;
    public final ConversationRepository conversationRepository;
    public final ConversationItemRepository conversationItemRepository;
    public final CsgMessagingServiceBridge messagingBridge;
    public final Gateway gateway;
    /**
     * Maps a conversation database id to its queue. getQueueSystem synchronizes on this map to
     * create entries.
     */
    public final Map<Long, QueueSystem> queueSystems;
    public final Looper looper;
    public final Handler handler;
    /**
     * Has a single worker thread, so the submitted batches and resends never overlap and run in
     * the order they were submitted.
     */
    public ExecutorService executor;
    /**
     * Read once when the field is initialized. Its key pair is used by deriveContactKey and
     * handleKeyExchange.
     */
    public UserCryptoDetails userCryptoDetails = CsgProvider.INSTANCE.getUserCryptoDetails();

    public ConversationsAgent() {
        super();

        messagingApi = CsgProvider.INSTANCE.getMessagingApi();

        CsgProvider.INSTANCE.getStorageAgent().getContactRepository();
        conversationRepository = CsgProvider.INSTANCE.getStorageAgent().getConversationRepository();
        conversationItemRepository = CsgProvider.INSTANCE.getStorageAgent().getConversationItemRepository();

        cryptoCore = ((CryptoServiceImpl) CsgProvider.INSTANCE.getCryptoService()).getCryptoCore();

        final ThreadFactoryBuilder builder = new ThreadFactoryBuilder();
        builder.setDaemon(false);
        builder.setPriority(Thread.NORM_PRIORITY);
        // Guava's counter starts at zero, so the single worker is named ConversationsAgent-pool-0.
        builder.setNameFormat("ConversationsAgent-pool-%d");
        executor = Executors.newSingleThreadExecutor(builder.build());
        queueSystems = new HashMap<Long, QueueSystem>();

        sendController = CsgProvider.INSTANCE.getSendController();
        messagingBridge = new CsgMessagingServiceBridge();

        // The guard avoids a second register call, which greenrobot EventBus rejects with an
        // exception.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        // Gateway registers itself on the same default bus in its own constructor.
        gateway = new Gateway();

        // Looper on which the per-conversation queue systems run
        HandlerThread handlerThread = new HandlerThread("ConversationsAgent-QueueSystem");
        // The thread must be started before getLooper, which waits until the looper exists.
        handlerThread.start();
        looper = handlerThread.getLooper();
        handler = new Handler(looper);
    }

    public final void postNotification(String guid) {
        CsgProvider.INSTANCE.getNotificationPoster().post(guid);
    }

    @Override
    public void onMessageReceived(String messageGuid, MessageResponse messageResponse) {
        // unused so far
    }

    /**
     * Goes through sendGatewayRequest, so an invalid contact is rejected and a KEY_UP is sent
     * first when the contact has no "score" key.
     */
    public void sendContactResponse(final DbContact contact) {
        ProfileCard userProfileCard = ContactsAgent.getUserProfileCard();
        SendContactResponseGatewayRequest response =
                new SendContactResponseGatewayRequest(contact, userProfileCard, NetworkFunctions.gson);
        sendGatewayRequest(response);
    }

    public void sendKeyDown(final DbContact contact) {
        messagingBridge.sendKeyExchange(contact, DbKeyExchangeType.KEY_DOWN);
    }

    public void sendKeyUp(final DbContact contact) {
        messagingBridge.sendKeyExchange(contact, DbKeyExchangeType.KEY_UP);
    }

    /**
     * Runs on the queue looper thread. Normal messages in any unsent status go back to NONE, which
     * is the status resendUnsentMessages picks up. That method runs on the executor instead, so
     * calling the two back to back does not guarantee the reset has finished first.
     */
    public void resetUnsentItems() {
        handler.post(() -> {
            // reset messages to none
            for (final DbMessageApiItem item : ((ConversationItemRepositoryImpl) conversationItemRepository)
                    .listAllItems(DbConversationItemType.getNormalMessageTypes(),
                            DbMessageStatus.getUnsentStatuses())) {
                item.setStatus(DbMessageStatus.NONE);
                ((ConversationItemRepositoryImpl) conversationItemRepository).updateItem(item);
            }

            // reset incoming attachments with status 1 to server
            final QueryBuilder queryBuilder =
                    ((ConversationItemRepositoryImpl) conversationItemRepository).attachmentDao.queryBuilder();
            WhereCondition statusCondition = DbAttachmentDao.Properties.AttachmentStatus.eq(Integer.valueOf(1));
            // An empty extra array adds one condition, and greenDAO combines the two conditions
            // with AND. Only incoming attachments whose raw status code is 1 match.
            queryBuilder.whereCollector.add(statusCondition, new WhereCondition[0]);
            WhereCondition incomingCondition = DbAttachmentDao.Properties.Incoming.eq(Boolean.valueOf(true));
            queryBuilder.whereCollector.add(incomingCondition, new WhereCondition[0]);
            // The cast is unchecked because the QueryBuilder is a raw type.
            for (final DbAttachment attachment : (List<DbAttachment>) queryBuilder.build().list()) {
                attachment.setAttachmentStatus(DbAttachmentStatus.SERVER);
                ((ConversationItemRepositoryImpl) conversationItemRepository).updateItem(attachment);
            }
        });
    }

    /**
     * Queries only status NONE. These items are not CRYPTOERROR, so sendItem passes them to the
     * bridge unchanged.
     */
    public void resendUnsentMessages() {
        executor.execute(() -> {
            List<DbMessageApiItem> messages = ((ConversationItemRepositoryImpl) conversationItemRepository)
                    .listAllItems(DbConversationItemType.getNormalMessageTypes(),
                            new DbMessageStatus[]{DbMessageStatus.NONE});
            for (DbMessageApiItem message : messages) {
                sendItem(message);
            }
        });
    }

    /**
     * A plain onEvent runs on the posting thread, while the onEventBackgroundThread handlers below
     * run on EventBus's background thread.
     */
    public void onEvent(ContactDeletedEvent contactDeletedEvent) {
        postNotification(contactDeletedEvent.contact.uid);
    }

    public void onEventBackgroundThread(ConversationArchivedEvent conversationArchivedEvent) {
        postNotification(conversationArchivedEvent.conversationGuid);
    }

    public void onEventBackgroundThread(ConversationDeletedEvent conversationDeletedEvent) {
        postNotification(conversationDeletedEvent.conversationGuid);

        // getQueueSystem creates an entry when none exists, so deleting a conversation that never
        // had a queue leaves an empty queue in the map.
        QueueSystem queue = getQueueSystem(conversationDeletedEvent.conversationDbId);
        queue.queue.clear();
        queue.queueByKey.clear();
    }

    public void addArchivedAttachment(CsgAttachmentDataResult result, ArchiverMessageType messageType,
                                      String contentUrl, String mimeType, Long duration) {
        // When the archiver key has changed, that is handled and nothing is archived; the flag
        // check comes before the enabled check.
        if (PrivateStorage.INSTANCE.getBoolean(PrivateKey.ARCHIVER_KEY_CHANGED)) {
            ArchiverUtils.handleKeyChanged();
            return;
        }

        if (!ArchiverUtils.isArchiverEnabled()) {
            return;
        }

        // From here on the work runs on the looper thread, so the contact, conversation and item
        // writes are serialized with the other posted tasks.
        handler.post(() -> {
            final Uid uid = new Uid(ArchiverUtils.getArchiverUid());
            final DbContact contact = CsgProvider.INSTANCE.getContactsAgent()
                    .getOrCreateContact(uid, ArchiverUtils.getArchiverName());

            final DbConversation conversation =
                    ((ConversationRepositoryImpl) conversationRepository).getOrCreateConversation(contact.id);
            final DbAttachment attachment = new DbAttachment(conversation, contact,
                    MessagingAPI.MimeType.ATTACHMENT.getType(), contentUrl, null, 1f);
            attachment.setAttachmentStatus(DbAttachmentStatus.DOWNLOADED);
            attachment.contactId = contact.id;
            attachment.conversationId = conversation.id;
            attachment.timestampSort = new Date();
            attachment.archiverRecipient = mimeType;
            attachment.archiverMessageTypeName = messageType.toString();
            // duration must not be null, since unboxing it throws.
            attachment.voiceNoteDuration = duration.intValue();
            attachment.alreadyArchived = true;

            final File file = new File(result.path);
            // File.length returns 0 when the file is missing, so a bad path yields size 0 rather
            // than an exception.
            attachment.fileSize = file.length();
            attachment.path = result.path;
            // The raw key bytes are stored as Base64 text.
            attachment.keyMaterial = Utils.base64Encode(result.keyMaterial);

            ((ConversationItemRepositoryImpl) conversationItemRepository).addItem(attachment);
            // The item is added to storage first and only then passed to the bridge.
            messagingBridge.send(attachment);
        });
    }

    /**
     * Does nothing unless the MESSAGE_RESEND setting is on. It retries this
     * conversation's messages and attachments stuck in PENDING_KX or CRYPTOERROR, off the caller's
     * thread.
     */
    public void resendFailedMessages(Long conversationIdValue) {
        if (PrivateStorage.INSTANCE.getBoolean(PrivateKey.MESSAGE_RESEND)) {
            final DbConversationItemType[] itemTypes = new DbConversationItemType[]{DbConversationItemType.MESSAGE, DbConversationItemType.ATTACHMENT};
            final DbMessageStatus[] statuses = new DbMessageStatus[]{DbMessageStatus.PENDING_KX, DbMessageStatus.CRYPTOERROR};
            executor.execute(() -> {
                final List<DbMessageApiItem> items = ((ConversationItemRepositoryImpl) conversationItemRepository)
                        .listItemsForConversation(conversationIdValue, itemTypes, statuses);
                for (final DbMessageApiItem item : items) {
                    sendItem(item);
                }
            });
        }
    }

    /**
     * Gets or creates the conversation, turns the key bytes into a formatted identity string with
     * getIdentity, and stores a KEY_UP item under a fresh UUID. If getIdentity throws, the error
     * is only logged and no item is stored, although the conversation may already have been
     * created.
     */
    public final void storeKeyUpExchange(DbContact contact, byte[] publicKey, boolean incoming) {
        DbConversation conversation =
                ((ConversationRepositoryImpl) conversationRepository).getOrCreateConversation(contact.id);
        try {
            CryptoStruct cryptoStruct = ((sCore) cryptoCore).getIdentity(publicKey);
            // new String(byte[]) decodes with the platform default charset.
            String key = new String(cryptoStruct.data);
            String formattedKey = Utils.formatKey(key);
            DbKeyExchange keyExchange = new DbKeyExchange(
                    UUID.randomUUID().toString(),
                    incoming,
                    conversation,
                    contact,
                    formattedKey,
                    DbKeyExchangeType.KEY_UP
            );
            keyExchange.timestampServer = new Date();
            keyExchange.timestampSent = new Date();
            keyExchange.timestampReceived = new Date();
            // This is a local record, so it is stored as delivered and read, with all three
            // timestamps set to the current time.
            keyExchange.messageStatus = DbMessageStatus.DELIVERED.getCode();
            keyExchange.read = true;
            ((ConversationItemRepositoryImpl) conversationItemRepository).addItem(keyExchange);
        } catch (CryptoCoreException ex) {
            Logger.logException(ConversationsAgent.class.getName(), ex);
        }
    }

    /**
     * Creates a queue lazily. The check and put happen under one lock, so two threads asking for
     * the same id cannot make two queues. For example, the first call for id 7 builds a
     * QueueSystem on the shared looper, and every later call returns that same instance.
     */
    public final QueueSystem getQueueSystem(Long dbId) {
        synchronized (queueSystems) {
            if (!queueSystems.containsKey(dbId)) {
                queueSystems.put(dbId, new QueueSystem(looper));
            }
        }
        return queueSystems.get(dbId);
    }

    /**
     * Sends in batches of up to 50. For 120 contacts, sends happen at 50 keys, at 100 keys, and at
     * index 119 with the last 20. Null contacts and contacts whose key cannot be derived are
     * skipped, but a non-empty batch still goes out at the last index. A repeated uid overwrites
     * its map entry, so that batch stays smaller.
     */
    public void sendContactKeys(final List<DbContact> contacts) {
        executor.execute(new Runnable() {
            @Override public void run() {
                // The profile card is serialized once and reused for every contact in the list.
                final String userProfileCard = NetworkFunctions.gson.toJson(ContactsAgent.getUserProfileCard());
                final Map<String, String> keys = new HashMap<String, String>();
                for (int i = 0; i < contacts.size(); i++) {
                    final DbContact contact = contacts.get(i);
                    if (contact != null) {
                        try {
                            keys.put(contact.uid, deriveContactKey(userProfileCard, contact));
                        } catch (CryptoCoreException ignore) {
                            // do nothing
                        }
                    }
                    // Each pass adds at most one key, so the size reaches exactly 50 before it
                    // could pass it. Clearing the map after each send restarts the count.
                    if (keys.size() > 0 &&
                            //every 50
                            (keys.size() == 50 ||
                                    //or last
                                    i == contacts.size() - 1)) {
                        messagingApi.sendContactAccepts(keys);
                        keys.clear();
                    }
                }
            }
        });
    }

    // Signs and encrypts the user's profile card with the contact's "score" key.
    private String deriveContactKey(String userProfileCard, DbContact contact)
            throws CryptoCoreException {
        ((sCore) cryptoCore).getProviderName();
        // The contact must hold a key named "score". Without one this throws ERROR_NO_KEYS, which
        // sendContactKeys catches and treats as a skip.
        DbContactKey key = contact.findKey("score");
        if (key == null)
            throw new CryptoCoreException(CoreReturnEnum.ERROR_NO_KEYS);
        // Signs with the user's private key and encrypts to the contact's key data. The resulting
        // bytes are returned as a string.
        CryptoStruct cryptoStruct =
                ((sCore) cryptoCore).signAndEncrypt(userProfileCard,
                        userCryptoDetails.privateKey, key.keyData);
        return new String(cryptoStruct.data);
    }

    @Override
    public synchronized void onMessagesArrived(final IncomingMessageDtoArray messagesArray) {
        // unused
    }

    @Override
    public void onAllMessagesReceived() {

    }

    @Override
    public void onSslError(String serverUrl, Throwable throwable) {
        eventBus.post(new ConversationSslCertErrorEvent(serverUrl, throwable));
        ((UserDetailsImpl) CsgProvider.INSTANCE.getUserDetails()).getSslCertError().setValue(Boolean.valueOf(true));
    }

    @Override
    public void onGenericError() {

    }

    @Override
    public void onNoConnection() {

    }

    @Override
    public void onTimeout() {

    }

    /**
     * A CRYPTOERROR item gets a new request id and moves to PENDING, and it is persisted before
     * sending, so the retry goes out under a different id than the failed attempt. Items in any
     * other status are sent unchanged.
     */
    public void sendItem(DbMessageApiItem item) {
        if (item.getStatus() == DbMessageStatus.CRYPTOERROR) {
            item.setRequestId(UUID.randomUUID().toString());
            item.setStatus(DbMessageStatus.PENDING);
            ((ConversationItemRepositoryImpl) conversationItemRepository).updateItem(item);
        }

        messagingBridge.send(item);
    }

    @Override
    public void onConversationItem(String messageGuid, DbConversationItemType itemType) {
    }

    /**
     * For INCOMING, the user's own key is stored as an outgoing KEY_UP, the peer's key as an
     * incoming KEY_DOWN, and a contact request is sent. For any other direction, the peer's key is
     * an incoming KEY_UP, the user's key an outgoing KEY_DOWN, and no request is sent.
     */
    public void handleKeyExchange(DbContact contact, byte[] publicKey, CsgCallDirection direction) {
        byte[] userPublicKey = userCryptoDetails.publicKey;

        if (direction == CsgCallDirection.INCOMING) {
            storeKeyUpExchange(contact, userPublicKey, false);
            storeKeyDownExchange(contact, publicKey, true);
            sendContactRequest(contact);
        } else {
            storeKeyUpExchange(contact, publicKey, true);
            storeKeyDownExchange(contact, userPublicKey, false);
        }
    }

    /**
     * Mirrors storeKeyUpExchange but stores a KEY_DOWN item. Callers pass public key bytes here.
     */
    public final void storeKeyDownExchange(DbContact contact, byte[] privateKey, boolean incoming) {
        DbConversation conversation =
                ((ConversationRepositoryImpl) conversationRepository).getOrCreateConversation(contact.id);
        try {
            CryptoStruct cryptoStruct = ((sCore) cryptoCore).getIdentity(privateKey);
            String key = new String(cryptoStruct.data);
            String formattedKey = Utils.formatKey(key);
            DbKeyExchange keyExchange = new DbKeyExchange(
                    UUID.randomUUID().toString(),
                    incoming,
                    conversation,
                    contact,
                    formattedKey,
                    DbKeyExchangeType.KEY_DOWN
            );
            keyExchange.timestampServer = new Date();
            keyExchange.timestampSent = new Date();
            keyExchange.timestampReceived = new Date();
            keyExchange.messageStatus = DbMessageStatus.DELIVERED.getCode();
            keyExchange.read = true;
            ((ConversationItemRepositoryImpl) conversationItemRepository).addItem(keyExchange);
        } catch (CryptoCoreException ex) {
            Logger.logException(ConversationsAgent.class.getName(), ex);
        }
    }

    public void sendContactRequest(final DbContact contact) {
        ProfileCard userProfileCard = ContactsAgent.getUserProfileCard();
        SendContactRequestGatewayRequest request = new SendContactRequestGatewayRequest(contact,
                userProfileCard, NetworkFunctions.gson);
        sendGatewayRequest(request);
    }

    public void sendGatewayRequest(GatewayRequest proposal) {
        // If the contact fails Gateway's check, an attached DbMessageApiItem is marked SENDFAILED
        // and persisted, and nothing is sent.
        if (!gateway.isContactValid(proposal.contact)) {
            Logger.logMessage(ConversationsAgent.class.getSimpleName(), "Trying to send to invalid contact.");
            DbMessageStatus status = DbMessageStatus.SENDFAILED;
            if (proposal.conversationItem instanceof DbMessageApiItem) {
                ((DbMessageApiItem) proposal.conversationItem).setStatus(status);
                ((ConversationItemRepositoryImpl) conversationItemRepository).updateItem(proposal.conversationItem);
            }
            return;
        }

        DbContact contact = proposal.contact;
        ((sCore) cryptoCore).getProviderName();
        // With no "score" key, a KEY_UP goes out through the bridge before the request. The mime
        // check keeps a KEY_UP request from triggering a second KEY_UP. The request itself is sent
        // in either case.
        if (contact.findKey("score") == null) {
            if (!(proposal.getMimeType() == MessagingAPI.MimeType.KEY_UP))
                sendKeyUp(proposal.contact);
        }
        sendController.send(proposal);
    }

    /**
     * Changes only MESSAGE and ATTACHMENT items still in PENDING_KX from the last week; older
     * pending items keep their status. Gateway calls this for KEY_UP exchanges that end EXPIRED or
     * SENDFAILED.
     */
    public void updatePendingItemsStatus(DbConversation conversation, DbMessageStatus status) {
        List<DbMessageApiItem> items = ((ConversationItemRepositoryImpl) conversationItemRepository).listItems(
                conversation.id, Utils.getDateOneWeekAgo(),
                Arrays.asList(DbConversationItemType.MESSAGE, DbConversationItemType.ATTACHMENT),
                new DbMessageStatus[]{DbMessageStatus.PENDING_KX});

        for (DbMessageApiItem item : items) {
            item.setStatus(status);
            ((ConversationItemRepositoryImpl) conversationItemRepository).updateItem(item);
        }
    }
}
