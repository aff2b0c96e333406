/*
 * Takes batches of incoming API messages on a background thread of its own, skips any whose guid
 * is already stored, and routes each by MIME type to a handler. Each handler decrypts, parses and
 * stores the message as a key exchange, text message, contact profile, attachment or group-control
 * notification or response. Handlers do not send per-message statuses right away: they add
 * DELIVERED, UNSUPPORTED or CRYPTO_ERROR to the shared statusRequests set, which is handed to
 * StatusSetter in one call after the batch and then cleared. Paging runs through the owner's
 * callbacks. moreMessagesCallback is posted when the server reports remaining messages.
 * emptyCallback runs when a batch is empty or when the event bus reports that status setting has
 * finished. Batch work and follow-up sends posted to the same handler run one after another on
 * that single thread.
 */
package com.prireto.sc3.conversations;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.cellcrypt.voicecypherultra.R;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.attachment.AttachmentServiceImpl;
import com.soltavia.csg4.services.conversation.ConversationServiceImpl;
import com.soltavia.csg4.services.crypto.CryptoServiceImpl;
import com.soltavia.csg4.services.messaging.CsgMessagingServiceBridge;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.gson.JsonSyntaxException;
import com.prireto.sc3.MainApplication;
import com.prireto.sc3.attachments.AttachmentMetadata;
import com.prireto.sc3.contacts.ContactsAgent;
import com.prireto.sc3.crypto.CryptoCore;
import com.prireto.sc3.crypto.enums.CoreReturnEnum;
import com.prireto.sc3.crypto.exceptions.CryptoCoreException;
import com.prireto.sc3.crypto.sCore;
import com.prireto.sc3.crypto.struct.CryptoStruct;
import com.prireto.sc3.enums.ArchiverMessageType;
import com.prireto.sc3.eventbus.events.statuses.OnStatusSettingCompleteEvent;
import com.prireto.sc3.groups.GroupManager;
import com.prireto.sc3.groups.GroupManagerImpl;
import com.prireto.sc3.groups.cci.CciAction;
import com.prireto.sc3.groups.cci.notifications.AddGroupCciNotification;
import com.prireto.sc3.groups.cci.responses.AddGroupCciResponse;
import com.prireto.sc3.groups.cci.responses.BaseCciResponse;
import com.prireto.sc3.groups.cci.responses.EditMembersCciResponse;
import com.prireto.sc3.groups.cci.responses.GroupInfoCciResponse;
import com.prireto.sc3.groups.cci.responses.ListMembersCciResponse;
import com.prireto.sc3.identifiers.Uid;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.logging.records.messaging.ReceivedListOfMessagesRecord;
import com.prireto.sc3.logging.records.messaging.ReceivedMessageRecord;
import com.prireto.sc3.modules.group_profile.service.CsgGroupServiceImpl;
import com.prireto.sc3.profile.ProfileCard;
import com.prireto.sc3.profile.UserCryptoDetails;
import com.prireto.sc3.storage.dao.DbAttachment;
import com.prireto.sc3.storage.dao.DbBaseConversationItem;
import com.prireto.sc3.storage.dao.DbBaseConversationItemDao;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbContactKey;
import com.prireto.sc3.storage.dao.DbConversation;
import com.prireto.sc3.storage.dao.DbEcsRequest;
import com.prireto.sc3.storage.dao.DbKeyExchange;
import com.prireto.sc3.storage.dao.DbKeyExchangeType;
import com.prireto.sc3.storage.dao.DbMessage;
import com.prireto.sc3.storage.dao.DbMessageApiItem;
import com.prireto.sc3.storage.repository.BaseConversationItemRepository;
import com.prireto.sc3.storage.repository.BaseConversationItemRepositoryImpl;
import com.prireto.sc3.storage.repository.CciRequestRepository;
import com.prireto.sc3.storage.repository.CciRequestRepositoryImpl;
import com.prireto.sc3.storage.repository.ContactRepository;
import com.prireto.sc3.storage.repository.ContactRepositoryImpl;
import com.prireto.sc3.storage.repository.ConversationItemRepository;
import com.prireto.sc3.storage.repository.ConversationItemRepositoryImpl;
import com.prireto.sc3.storage.repository.ConversationRepository;
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl;
import com.prireto.sc3.storage.repository.RepositoryFactoryImpl;
import com.prireto.sc3.utils.NotificationPoster;
import com.prireto.sc3.utils.Utils;
import com.prireto.sc3.webservices.NetworkFunctions;
import com.prireto.sc3.webservices.messaging.MessagingAPI;
import com.prireto.sc3.webservices.messaging.structs.BehalfOf;
import com.prireto.sc3.webservices.messaging.structs.IncomingMessageDto;
import com.prireto.sc3.webservices.messaging.structs.IncomingMessageDtoArray;

import de.greenrobot.dao.query.Query;
import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Responsible for receiving and handling messages from the Api
 */
public class MessageReceiver {

    public final ContactsAgent contactsAgent;
    public final ContactRepository contactRepository;
    public final GroupManager groupManager;
    public final ConversationsAgent conversationsAgent;
    public final StatusSetter statusSetter;
    /**
     * Outcomes collected while one batch is processed, keyed by message guid and status;
     * handleMessages hands them to statusSetter and empties the set at the end of each non-empty
     * batch.
     */
    public final Set<StatusSetter.SetStatusRequest> statusRequests = new HashSet<>();
    public final UserCryptoDetails userCryptoDetails;
    public final CryptoCore cryptoCore;
    public final ConversationItemRepository conversationItemRepository;
    public final BaseConversationItemRepository baseConversationItemRepository;
    public final CciRequestRepository cciRequestRepository;
    public final ConversationRepository conversationRepository;
    /**
     * Run when a fetch returns no messages and when an OnStatusSettingCompleteEvent arrives,
     * signalling the owner that receiving has finished for now.
     */
    public final Runnable emptyCallback;
    /**
     * Posted, not run inline, when the server says more messages remain, so it executes only after
     * the current batch runnable has completed.
     */
    public final Runnable moreMessagesCallback;
    /**
     * Bound to the looper of the HandlerThread started in the constructor; every runnable posted
     * here runs serially on that one thread, in posting order.
     */
    public final Handler handler;
    public final CsgMessagingServiceBridge messagingBridge = new CsgMessagingServiceBridge();
    public final Context context = MainApplication.getAppContext();
    public final NotificationPoster notificationPoster = CsgProvider.INSTANCE.getNotificationPoster();

    /**
     * Collaborators come from the CsgProvider singleton, and several are cast to concrete Impl
     * classes, so a provider that returns another implementation fails here with a
     * ClassCastException.
     */
    public MessageReceiver(Runnable emptyCallback, Runnable moreMessagesCallback) {
        contactsAgent = CsgProvider.INSTANCE.getContactsAgent();
        contactRepository = CsgProvider.INSTANCE.getStorageAgent().getContactRepository();
        groupManager = CsgProvider.INSTANCE.getGroupManager();
        conversationsAgent = CsgProvider.INSTANCE.getConversationsAgent();

        statusSetter = new StatusSetter(EventBus.getDefault());
        userCryptoDetails = CsgProvider.INSTANCE.getUserCryptoDetails();
        cryptoCore = ((CryptoServiceImpl) CsgProvider.INSTANCE.getCryptoService()).getCryptoCore();
        conversationItemRepository = CsgProvider.INSTANCE.getStorageAgent().getConversationItemRepository();
        baseConversationItemRepository = ((RepositoryFactoryImpl) CsgProvider.INSTANCE.getStorageAgent().repositoryFactory).getRepository(BaseConversationItemRepository.class);
        cciRequestRepository = CsgProvider.INSTANCE.getStorageAgent().getCciRequestRepository();
        conversationRepository = CsgProvider.INSTANCE.getStorageAgent().getConversationRepository();
        this.emptyCallback = emptyCallback;
        this.moreMessagesCallback = moreMessagesCallback;

        // Each instance starts its own thread, so batch processing never runs on the caller's
        // thread.
        HandlerThread handlerThread = new HandlerThread(MessageReceiver.class.getName());
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());

        EventBus eventBus = EventBus.getDefault();
        // Registration lets onEvent receive status-completion events; the check prevents a second
        // register call for the same object, which greenrobot EventBus rejects with an exception.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * Returns at once; the batch is processed later on the handler thread. A null or empty message
     * array leads straight to emptyCallback instead of any processing.
     */
    public void handleMessages(IncomingMessageDtoArray incomingMessageDtoArray) {
        handler.post(() -> {
            if (incomingMessageDtoArray.getMessages() != null && incomingMessageDtoArray.getMessages().length > 0) {

                // Because the handler runs one runnable at a time, this callback starts only after
                // the loop below and the status hand-off have finished.
                if (incomingMessageDtoArray.hasRemainingMessages()) {
                    handler.post(moreMessagesCallback);
                }

                int messagesAmount = incomingMessageDtoArray.getMessages().length;
                Logger.logRecordable(new ReceivedListOfMessagesRecord(messagesAmount));

                // Arrays.asList wraps the array itself, so the sort reorders it in place; messages
                // with server dates 12.5 and 3.0 are processed as 3.0 then 12.5, oldest first.
                List<IncomingMessageDto> sorted_msgs = Arrays.asList(incomingMessageDtoArray.getMessages());
                Collections.sort(sorted_msgs, (m1, m2) -> Double.compare(m1.getDate(), m2.getDate()));

                for (IncomingMessageDto incomingMessageDto : sorted_msgs) {

                    // Duplicate check in two steps: first the conversation item repository by
                    // guid, then a direct query on the base item table. A hit in either
                    // acknowledges the message as delivered again but does not store it twice.
                    if (((ConversationItemRepositoryImpl) conversationItemRepository).findItemByGuid(incomingMessageDto.getGuid()) == null) {
                        // The 0 is only a placeholder bound to the real guid by setParameter
                        // below; forCurrentThread is needed because greenDAO queries may only be
                        // used on the thread they belong to.
                        Query query = ((BaseConversationItemRepositoryImpl) baseConversationItemRepository).dao.queryBuilder()
                                .where(DbBaseConversationItemDao.Properties.Guid.eq(0))
                                .build().forCurrentThread();
                        query.setParameter(0, incomingMessageDto.getGuid());
                        DbBaseConversationItem baseConversationItem = (DbBaseConversationItem) query.unique();
                        if (baseConversationItem == null) {
                            // Item with same guid was not found, so we process the message
                        } else {
                            // The item is already in the database, no need to process it again
                            markDelivered(incomingMessageDto);
                            continue;
                        }
                    } else {
                        // The item is already in the database, no need to process it again
                        markDelivered(incomingMessageDto);
                        continue;
                    }

                    MessagingAPI.MimeType mimeType = incomingMessageDto.getMimeType();
                    // Despite its name, guid holds the sender's uid here; the message's own guid
                    // is apimReceipt, and both feed the log record.
                    String guid = incomingMessageDto.getFrom_uid();
                    String apimReceipt = incomingMessageDto.getGuid();
                    String mimeString = incomingMessageDto.mime_type.getType();
                    ReceivedMessageRecord receivedMessageRecord = new ReceivedMessageRecord(guid, apimReceipt, mimeString);
                    Logger.logRecordable(receivedMessageRecord);

                    // Each branch handler queues its own status, either through markDelivered or
                    // through a failure path, so no status is queued after the switch.
                    switch (mimeType) {
                        case KEY_DOWN:
                        case KEY_UP:
                            processKeyExchange(incomingMessageDto);
                            break;
                        case TEXT_PLAIN:
                            processText(incomingMessageDto);
                            break;
                        case TEXT_CONTACT_REQUEST:
                        case TEXT_CONTACT_RESPONSE:
                            processTextContactRequestOrResponse(incomingMessageDto);
                            break;
                        case ATTACHMENT:
                            processBinaryAttachment(incomingMessageDto);
                            break;
                        case TEXT_ECS_NOTIFICATION:
                            processEcsNotification(incomingMessageDto);
                            break;
                        case TEXT_ECS_RESPONSE:
                            processEcsResponse(incomingMessageDto);
                            break;
                        default:
                            // any other message type is marked as UNSUPPORTED
                            queueStatus(incomingMessageDto.getGuid(), MessagingAPI.Status.UNSUPPORTED);
                            break;
                    }
                }

                // We finish off processing by setting all required statuses for the messages we received
                statusSetter.enqueueAll(statusRequests);
                statusRequests.clear();
            } else {
                // There were no remaining messages to process, notify
                // the receive callback that we've finished receiving.
                emptyCallback.run();
            }
        });
    }

    /**
     * greenrobot EventBus 2 delivers onEvent methods on the thread that posted the event, so this
     * callback may run off the handler thread.
     */
    public void onEvent(OnStatusSettingCompleteEvent onStatusSettingCompleteEvent) {
        // Notify the receive callback that we've finished processing all
        // messages from an api request and setting all their statuses.
        emptyCallback.run();
    }

    /**
     * The body goes through getIdentity and the result is formatted with Utils.formatKey into the
     * displayed text of the stored key exchange. The contact key is updated from cores 0 and 1
     * plus the raw body bytes, so the message needs at least two cores.
     */
    private void processKeyExchange(IncomingMessageDto incomingMessageDto) {
        Uid fromUid = SafeParcelWriter.a(incomingMessageDto.getFrom_uid());
        DbContact fromContact = contactsAgent.getOrCreateContact(fromUid, incomingMessageDto.getFrom(), incomingMessageDto.getBehalfOf());

        DbConversation conversation = ((ConversationRepositoryImpl) conversationRepository).getOrCreateConversation(fromContact.id);
        try {
            byte[] incomingBytes = ((sCore) cryptoCore).getIdentity(incomingMessageDto.getBody().getBytes()).data;

            String body = Utils.formatKey(new String(incomingBytes));

            ((ContactRepositoryImpl) contactRepository).updateContactKey(fromContact, incomingMessageDto.getCores().get(0), incomingMessageDto.getCores().get(1), incomingMessageDto.getBody().getBytes());

            // Only KEY_UP maps to KEY_UP; every other type reaching this method, in practice
            // KEY_DOWN, is stored as KEY_DOWN.
            DbKeyExchangeType keyExchangeType = (incomingMessageDto.getMimeType() == MessagingAPI.MimeType.KEY_UP) ? DbKeyExchangeType.KEY_UP : DbKeyExchangeType.KEY_DOWN;
            DbKeyExchange keyExchange = new DbKeyExchange(
                    incomingMessageDto.getGuid(),
                    true,
                    conversation,
                    fromContact,
                    body,
                    keyExchangeType);

            // The server date is in seconds with a fraction; times 1000 and truncated it gives
            // milliseconds, e.g. 12.3456 becomes 12345 ms.
            keyExchange.timestampServer = new Date((long) (incomingMessageDto.getDate() * 1000));
            keyExchange.setTimestampSent(new Date((long) (incomingMessageDto.getDate() * 1000)));
            // Received and sort times use the device clock at processing time, so conversation
            // ordering follows arrival here rather than server time.
            keyExchange.timestampReceived = new Date();
            keyExchange.timestampSort = new Date();

            ((ConversationItemRepositoryImpl) conversationItemRepository).addItem(keyExchange);

            // An incoming KEY_UP is answered with our KEY_DOWN. An incoming KEY_DOWN instead
            // triggers resending failed messages and a contact request. The sends are posted, so
            // they run after the current batch.
            if (keyExchangeType == DbKeyExchangeType.KEY_UP) {
                handler.post(() -> conversationsAgent.sendKeyDown(fromContact));
            } else {
                handler.post(() -> conversationsAgent.resendFailedMessages(conversation.id));
                handler.post(() -> conversationsAgent.sendContactRequest(fromContact));
                // For contacts whose status passes SafeParcelWriter.f, the group is synced at once
                // on the handler thread instead of being posted.
                if (SafeParcelWriter.f(fromContact.contactStatus)) {
                    ((GroupManagerImpl) groupManager).syncGroup(fromContact);
                }
            }
            // Reached only when no CryptoCoreException was thrown; the catch below queues
            // UNSUPPORTED instead.
            markDelivered(incomingMessageDto);
        } catch (CryptoCoreException e) {
            Logger.logMessage(MessageReceiver.class.getName(), e.getMessage());
            queueStatus(incomingMessageDto.getGuid(), MessagingAPI.Status.UNSUPPORTED);
        }
    }

    private void processText(IncomingMessageDto incomingMessageDto) {
        Uid fromUid = SafeParcelWriter.a(incomingMessageDto.getFrom_uid());
        DbContact fromContact = contactsAgent.getOrCreateContact(fromUid, incomingMessageDto.getFrom(), incomingMessageDto.getBehalfOf());

        DbConversation conversation = ((ConversationRepositoryImpl) conversationRepository).getOrCreateConversation(fromContact.id);

        String decrypted = decryptBody(incomingMessageDto, fromContact);
        // A null result means decryptBody has already queued a failure status, so returning
        // without another status is correct.
        if (decrypted == null) {
            return;
        }
        DbMessage dbMessage = new DbMessage(
                incomingMessageDto.getGuid(),
                true,
                conversation,
                fromContact,
                decrypted
        );

        // Same timestamp scheme as key exchanges: server seconds to milliseconds for server and
        // sent times, device time for received and sort.
        dbMessage.timestampServer = new Date((long) (incomingMessageDto.getDate() * 1000));
        dbMessage.setTimestampSent(new Date((long) (incomingMessageDto.getDate() * 1000)));
        dbMessage.setTimestampReceived(new Date());
        dbMessage.timestampSort = new Date();

        // Done before the item is stored, so the saved row already carries any on-behalf-of uid.
        applyBehalfOf(fromContact, dbMessage, incomingMessageDto);

        ((ConversationItemRepositoryImpl) conversationItemRepository).addItem(dbMessage);
        // Listeners and the notification are refreshed only after the item is persisted, and the
        // message is archived as incoming before it is marked delivered.
        refreshConversation(conversation);
        messagingBridge.archive(dbMessage, ArchiverMessageType.MESSAGE_INCOMING);
        markDelivered(incomingMessageDto);
    }

    /**
     * The decrypted body is a JSON ProfileCard used to update the sender's profile. Unlike the
     * text path, the contact is fetched without the behalf-of argument and no conversation is
     * created.
     */
    private void processTextContactRequestOrResponse(IncomingMessageDto incomingMessageDto) {
        Uid fromUid = SafeParcelWriter.a(incomingMessageDto.getFrom_uid());
        DbContact fromContact = contactsAgent.getOrCreateContact(fromUid, incomingMessageDto.getFrom());

        String decrypted = decryptBody(incomingMessageDto, fromContact);
        if (decrypted == null) {
            return;
        }
        ProfileCard profileCard;
        try {
            profileCard = NetworkFunctions.gson.fromJson(decrypted, ProfileCard.class);
        } catch (JsonSyntaxException e) {
            Logger.logMessage(MessageReceiver.class.getName(), e.getMessage());
            queueStatus(incomingMessageDto.getGuid(), MessagingAPI.Status.UNSUPPORTED);
            return;
        }
        contactsAgent.updateContactProfile(fromContact, profileCard);
        // Only a request triggers a reply; a response is absorbed, so the exchange stops after one
        // round trip.
        if (MessagingAPI.MimeType.TEXT_CONTACT_REQUEST.equals(incomingMessageDto.getMimeType())) {
            conversationsAgent.sendContactResponse(fromContact);
        }
        markDelivered(incomingMessageDto);
    }

    private void processBinaryProfileCard(IncomingMessageDto incomingMessageDto) {
        // ignore profile card messages as we don't support this format
    }

    /**
     * The decrypted body is JSON attachment metadata, which becomes a DbAttachment in the sender's
     * conversation. After it is stored and marked delivered, the attachment service takes over.
     */
    private void processBinaryAttachment(IncomingMessageDto incomingMessageDto) {
        Uid fromUid = SafeParcelWriter.a(incomingMessageDto.getFrom_uid());
        DbContact fromContact = contactsAgent.getOrCreateContact(fromUid, incomingMessageDto.getFrom());

        DbConversation conversation = ((ConversationRepositoryImpl) conversationRepository).getOrCreateConversation(fromContact.id);

        String decrypted = decryptBody(incomingMessageDto, fromContact);
        if (decrypted == null) {
            // Exit early if decryption was not successful
            return;
        }
        AttachmentMetadata metadata;
        try {
            metadata = NetworkFunctions.gson.fromJson(decrypted, AttachmentMetadata.class);
        } catch (JsonSyntaxException e) {
            Logger.logMessage(MessageReceiver.class.getName(), e.getMessage());
            queueStatus(incomingMessageDto.getGuid(), MessagingAPI.Status.UNSUPPORTED);
            return;
        }

        // When the resource flag is true, only MIME types starting with image, video or audio
        // pass, despite the local name. For example application/pdf is rejected as UNSUPPORTED
        // while audio/aac is accepted.
        boolean onlyImagesAndVideos = context.getResources().getBoolean(R.bool.disable_external_content);
        if (onlyImagesAndVideos && !metadata.getType().startsWith("image")
                && !metadata.getType().startsWith("video")
                && !metadata.getType().startsWith("audio")) {
            queueStatus(incomingMessageDto.getGuid(), MessagingAPI.Status.UNSUPPORTED);
            return;
        }

        String attachmentId = incomingMessageDto.getGuid();
        // A null or blank guid would make an unusable id, so a random UUID is used instead.
        if (attachmentId == null || attachmentId.trim().isEmpty()) {
            attachmentId = UUID.randomUUID().toString();
        }

        DbAttachment incomingDbAttachment = new DbAttachment(
                attachmentId,
                conversation,
                fromContact,
                metadata
        );

        incomingDbAttachment.timestampServer = new Date((long) (incomingMessageDto.getDate() * 1000));
        incomingDbAttachment.setTimestampSent(new Date((long) (incomingMessageDto.getDate() * 1000)));
        incomingDbAttachment.setTimestampReceived(new Date());
        incomingDbAttachment.timestampSort = new Date();
        // The cast applies before the multiplication, so the duration is truncated to whole
        // seconds first: 2.7 becomes 2, stored as 2000.
        incomingDbAttachment.voiceNoteDuration = (int) (metadata.getDuration()) * 1000;

        applyBehalfOf(fromContact, incomingDbAttachment, incomingMessageDto);

        ((ConversationItemRepositoryImpl) conversationItemRepository).addItem(incomingDbAttachment);
        refreshConversation(conversation);
        messagingBridge.archive(incomingDbAttachment, ArchiverMessageType.ATTACHMENT_INCOMING);
        markDelivered(incomingMessageDto);

        ((AttachmentServiceImpl) CsgProvider.INSTANCE.getAttachmentService()).handleIncomingAttachment(incomingDbAttachment);
    }

    /**
     * Group-control notifications are accepted only from a sender found both by uid and by alias.
     * The body is parsed once as BaseCciResponse to read the action and then parsed again from the
     * same JSON into the action's concrete type.
     */
    private void processEcsNotification(IncomingMessageDto incomingMessageDto) {
        Uid senderUid = SafeParcelWriter.a(incomingMessageDto.getFrom_uid());
        String senderId = incomingMessageDto.getFrom();
        DbContact senderContact = contactsAgent.getOrCreateContact(senderUid, senderId);

        // getOrCreateContact runs before this check, so the rejection depends on the repository
        // lookups in hasKnownContact, not on whether a contact object was returned.
        if (!hasKnownContact(senderUid.value, senderId)
            || null == senderContact) {
            Logger.logMessage(MessageReceiver.class.getName(), "ECS notification from unknown group");
            queueStatus(incomingMessageDto.getGuid(), MessagingAPI.Status.UNSUPPORTED);
            return;
        }

        String decrypted = decryptBody(incomingMessageDto, senderContact);
        if (decrypted == null) {
            // Exit early if decryption was not successful
            return;
        }

        BaseCciResponse baseCciResponse;
        try {
            baseCciResponse = NetworkFunctions.gson.fromJson(decrypted, BaseCciResponse.class);
        } catch (JsonSyntaxException e) {
            Logger.logMessage(MessageReceiver.class.getName(), e.getMessage());
            queueStatus(incomingMessageDto.getGuid(), MessagingAPI.Status.UNSUPPORTED);
            return;
        }

        // Actions other than the three listed fall through without handling but are still marked
        // delivered below.
        switch (baseCciResponse.getAction()) {
            case ADD_GROUP:
                AddGroupCciNotification addGroupCciNotification = NetworkFunctions.gson.fromJson(decrypted, AddGroupCciNotification.class);
                ((GroupManagerImpl) groupManager).handleAddGroupNotification(addGroupCciNotification, incomingMessageDto.getGuid());
                break;
            case EDIT_MEMBERS:
                EditMembersCciResponse editMembersCciResponse = NetworkFunctions.gson.fromJson(decrypted, EditMembersCciResponse.class);
                ((GroupManagerImpl) groupManager).handleEditMembersNotification(editMembersCciResponse, incomingMessageDto.getGuid());
                break;
            case LEAVE_GROUP:
                ((GroupManagerImpl) groupManager).handleLeaveGroupNotification(baseCciResponse, incomingMessageDto.getGuid());
                break;
        }

        markDelivered(incomingMessageDto);
    }

    /**
     * Mirrors processEcsNotification for replies to our own group-control requests: same sender
     * check and two-step parse, but with a different set of actions.
     */
    private void processEcsResponse(IncomingMessageDto incomingMessageDto) {
        Uid senderUid = SafeParcelWriter.a(incomingMessageDto.getFrom_uid());
        String senderId = incomingMessageDto.getFrom();
        DbContact senderContact = contactsAgent.getOrCreateContact(senderUid, senderId);

        if (!hasKnownContact(senderUid.value, senderId)
            || null == senderContact) {
            Logger.logMessage(MessageReceiver.class.getName(), "ECS response from unknown group");
            queueStatus(incomingMessageDto.getGuid(), MessagingAPI.Status.UNSUPPORTED);
            return;
        }

        String decrypted = decryptBody(incomingMessageDto, senderContact);
        if (decrypted == null) {
            // Exit early if decryption was not successful
            return;
        }

        BaseCciResponse baseCciResponse;
        try {
            baseCciResponse = NetworkFunctions.gson.fromJson(decrypted, BaseCciResponse.class);
        } catch (JsonSyntaxException e) {
            Logger.logMessage(MessageReceiver.class.getName(), e.getMessage());
            queueStatus(incomingMessageDto.getGuid(), MessagingAPI.Status.UNSUPPORTED);
            return;
        }

        // As with notifications, unlisted actions are acknowledged as delivered without further
        // handling.
        switch (baseCciResponse.getAction()) {
            case LIST_MEMBERS:
                ListMembersCciResponse listMembersCciResponse = NetworkFunctions.gson.fromJson(decrypted, ListMembersCciResponse.class);
                ((GroupManagerImpl) groupManager).handleListMembersResponse(listMembersCciResponse, incomingMessageDto.getGuid());
                break;
            case ADD_GROUP:
                AddGroupCciResponse addGroupCciResponse = NetworkFunctions.gson.fromJson(decrypted, AddGroupCciResponse.class);
                ((GroupManagerImpl) groupManager).handleAddGroupResponse(addGroupCciResponse, incomingMessageDto);
                break;
            case GROUP_INFO:
                GroupInfoCciResponse groupInfoCciResponse = NetworkFunctions.gson.fromJson(decrypted, GroupInfoCciResponse.class);
                ((CsgGroupServiceImpl) CsgProvider.INSTANCE.getGroupService()).updateGroupInfo(groupInfoCciResponse);
                break;
            case ERROR:
                // Look up the request this response belongs to; a failed member listing flags the group contact
                Query<DbEcsRequest> requestQuery = ((CciRequestRepositoryImpl) cciRequestRepository).getRequestQuery().forCurrentThread();
                requestQuery.setParameter(0, baseCciResponse.getRequestId());
                DbEcsRequest ecsRequest = requestQuery.unique();
                // Only an error answering a LIST_MEMBERS request changes anything; errors for
                // other or unknown requests are just acknowledged.
                if (ecsRequest != null && CciAction.LIST_MEMBERS.getAction().equals(ecsRequest.getAction())) {
                    GroupManagerImpl groupManagerImpl = (GroupManagerImpl) groupManager;
                    DbContact groupContact = ((ContactRepositoryImpl) groupManagerImpl.contactRepository).getContactByUid(ecsRequest.getGroupUid());
                    if (groupContact != null) {
                        // The group contact found by the request's group uid is flagged through
                        // setFlagBits and saved, so the flag persists.
                        groupContact.setFlagBits(128, 128);
                        ((ContactRepositoryImpl) groupManagerImpl.contactRepository).updateContact(groupContact);
                    }
                }
                break;
        }
        markDelivered(incomingMessageDto);
    }

    /**
     * Returns the plaintext, or null after queueing a failure status. CRYPTO_ERROR is used when
     * the contact has no key or signature verification fails, UNSUPPORTED for any other failure or
     * a non-success status. Callers must not queue another status on null.
     */
    public final String decryptBody(IncomingMessageDto incomingMessageDto, DbContact fromContact) {
        try {
            ((sCore) cryptoCore).ensureInitialized();
            // The key is looked up under the name shown; a contact without it cannot have messages
            // decrypted until a new contact request completes.
            DbContactKey contactKey = fromContact.findKey("score");
            if (null == contactKey) {
                // Without the contact's key the body can't be decrypted, so ask for it with a contact request.
                ((ContactRepositoryImpl) contactRepository).resetContactKey(fromContact);
                conversationsAgent.sendContactRequest(fromContact);
                queueStatus(incomingMessageDto.getGuid(), MessagingAPI.Status.CRYPTO_ERROR);
                return null;
            }
            // Decrypts the body with the contact's stored key data and the local private key; only
            // SCORE_SUCCESS yields text.
            CryptoStruct cryptoStruct = ((sCore) cryptoCore).decryptAndVerify(incomingMessageDto.getBody(), contactKey.keyData, userCryptoDetails.privateKey);
            if (cryptoStruct.status == CoreReturnEnum.SCORE_SUCCESS) {
                // new String uses the platform default charset, which is UTF-8 on Android.
                return new String(cryptoStruct.data);
            }
        } catch (Exception e) {
            // A verification failure resets the contact's key and requests it again. Every other
            // exception is only logged and falls through to UNSUPPORTED below.
            if (e instanceof CryptoCoreException &&
                    ((CryptoCoreException) e).returnCode == CoreReturnEnum.SCORE_ERROR_VERIFY) {
                // Verification failed, so send a new contact request.
                ((ContactRepositoryImpl) contactRepository).resetContactKey(fromContact);
                conversationsAgent.sendContactRequest(fromContact);
                queueStatus(incomingMessageDto.getGuid(), MessagingAPI.Status.CRYPTO_ERROR);
                return null;
            }
            Logger.logException(MessageReceiver.class.getName(), e);
        }
        // Reached both after a logged exception and when decryptAndVerify returned a status other
        // than success.
        queueStatus(incomingMessageDto.getGuid(), MessagingAPI.Status.UNSUPPORTED);
        return null;
    }

    /**
     * Nothing is sent here; the request waits in statusRequests until handleMessages hands the
     * batch to statusSetter.
     */
    public final void queueStatus(String apimReceipt, MessagingAPI.Status status) {
        statusRequests.add(new StatusSetter.SetStatusRequest(apimReceipt, status));
    }

    public final void markDelivered(IncomingMessageDto incomingMessageDto) {
        queueStatus(incomingMessageDto.getGuid(), MessagingAPI.Status.DELIVERED);
    }

    /**
     * The behalf-of uid is copied only when the contact's status passes SafeParcelWriter.f and the
     * message carries a BehalfOf; otherwise the item is left unchanged.
     */
    public final void applyBehalfOf(DbContact contact, DbMessageApiItem item, IncomingMessageDto dto) {
        BehalfOf behalfOf = dto.getBehalfOf();

        if (SafeParcelWriter.f(contact.contactStatus) && behalfOf != null) {
            item.setBehalfOfUid(behalfOf.getUid());
        }
    }

    /**
     * Tells the conversation service the conversation changed and then posts a notification for
     * it; called after each stored text or attachment.
     */
    public final void refreshConversation(DbConversation dbConversation) {
        ((ConversationServiceImpl) CsgProvider.INSTANCE.getConversationService()).notifyConversationUpdated(dbConversation);
        notificationPoster.postNotification(dbConversation);
    }

    /**
     * True only when the repository finds a contact by uid and also finds one by alias; a miss in
     * either lookup counts as unknown.
     */
    public final boolean hasKnownContact(String uid, String url) {
        return null != ((ContactRepositoryImpl) contactRepository).getContactByUid(uid) &&
                null != ((ContactRepositoryImpl) contactRepository).getContactByAlias(url);
    }
}
