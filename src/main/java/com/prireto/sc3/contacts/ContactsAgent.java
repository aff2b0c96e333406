/*
 * Manages the local contact store and the user's own profile: it creates, looks up, flags,
 * restricts and deletes contacts through the contact and conversation repositories, and pushes
 * profile and picture updates to contacts through the conversations agent. The constructor takes
 * the shared storage agent and default event bus, then registers this instance so
 * restricted-contact events reach it. Key uploads run on a private thread pool, while profile
 * responses are sent on the caller's thread. As the avatar upload listener it writes the outcome
 * to private storage, links pictures to contacts and sends picture requests.
 */
package com.prireto.sc3.contacts;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.cellcrypt.voicecypherultra.R;
import com.soltavia.csg4.api.vault.CsgAvatarListener;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.contact.ContactServiceImpl;
import com.soltavia.csg4.services.contact.CsgContactOrigin;
import com.soltavia.csg4.services.user_details.UserDetailsImpl;
import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;
import com.soltavia.csg4.utils.CsgContactUtils;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prireto.sc3.MainApplication;
import com.prireto.sc3.conversations.requests.SendCciGatewayRequest;
import com.prireto.sc3.eventbus.events.contacts.OnUserProfileDetailsReceived;
import com.prireto.sc3.eventbus.events.messaging.OnContactRestrictedResponseEvent;
import com.prireto.sc3.groups.cci.requests.UpdateGroupPictureCciRequest;
import com.prireto.sc3.identifiers.ContactUid;
import com.prireto.sc3.identifiers.Uid;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.profile.ProfileCard;
import com.prireto.sc3.storage.StorageAgent;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbContactProfilePicture;
import com.prireto.sc3.storage.dao.DbConversation;
import com.prireto.sc3.storage.repository.CciRequestRepositoryImpl;
import com.prireto.sc3.storage.repository.ContactRepository;
import com.prireto.sc3.storage.repository.ContactRepositoryImpl;
import com.prireto.sc3.storage.repository.ConversationRepository;
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl;
import com.prireto.sc3.storage.repository.GroupMemberRepository;
import com.prireto.sc3.storage.repository.GroupMembersRepositoryImpl;
import com.prireto.sc3.storage.repository.RepositoryFactoryImpl;
import com.prireto.sc3.utils.ArchiverUtils;
import com.prireto.sc3.utils.Utils;
import com.prireto.sc3.webservices.NetworkFunctions;
import com.prireto.sc3.webservices.messaging.structs.BehalfOf;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactsAgent implements CsgAvatarListener {

    public EventBus eventBus;
    public final Context context;
    public ContactRepository contactRepository;
    public ConversationRepository conversationRepository;
    public ExecutorService executor;

    public ContactsAgent() {
        // One thread per processor: on a 4-core device, four non-daemon threads named
        // ContactsAgent-pool-0 to ContactsAgent-pool-3 take the queued uploads.
        int threadsNum = Runtime.getRuntime().availableProcessors();
        ThreadFactoryBuilder builder = new ThreadFactoryBuilder();
        builder.setPriority(5);
        builder.setNameFormat("ContactsAgent-pool-%d");
        builder.setDaemon(false);
        this.executor = Executors.newFixedThreadPool(threadsNum, builder.build());

        context = MainApplication.getAppContext();
        StorageAgent storageAgent = CsgProvider.INSTANCE.getStorageAgent();
        contactRepository = storageAgent.getContactRepository();
        conversationRepository = storageAgent.getConversationRepository();
        eventBus = EventBus.getDefault();

        // Greenrobot EventBus throws when the same subscriber registers twice, so the check stops
        // a second registration of this instance from failing.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * Builds the user's own card from private storage plus the aliases from user details; the
     * avatar fields are the ones the avatar callbacks and the account details controller write.
     */
    public static ProfileCard getUserProfileCard() {

        final PrivateStorage cs = PrivateStorage.INSTANCE;
        final String alias[] = ((UserDetailsImpl) CsgProvider.INSTANCE.getUserDetails()).getAliases();

        return new ProfileCard(
                cs.getString(PrivateKey.USER_FIRST_NAME),
                cs.getString(PrivateKey.USER_LAST_NAME),
                cs.getString(PrivateKey.USER_AVATAR_URI),
                cs.getString(PrivateKey.USER_AVATAR_AUTH),
                cs.getString(PrivateKey.USER_AVATAR_KEY_MATERIAL),
                cs.getString(PrivateKey.USER_AVATAR_MIME_TYPE),
                cs.getString(PrivateKey.USER_ABOUT),
                alias);
    }

    /**
     * A null or empty uid returns null, and nothing is stored.
     */
    public final DbContact createContact(Uid uid, String pseudonym, BehalfOf behalfOf) {

        if (TextUtils.isEmpty(uid.value)) {
            Logger.logMessage(ContactsAgent.class.getSimpleName(), "Trying to create contact with null or empty uid.");
            return null;
        }

        DbContact contact;

        // Contact uids and test behalf-of values get flag value 1 and contact-request origin; any
        // other uid gets flag value 32 and local-creation origin.
        if (uid instanceof ContactUid || CsgContactUtils.INSTANCE.isTestBehalfOf(behalfOf)) {
            contact = ((ContactRepositoryImpl) contactRepository).createContact(uid.value, pseudonym, null, 1, CsgContactOrigin.CONTACT_REQUEST);
        } else {
            contact = ((ContactRepositoryImpl) contactRepository).createContact(uid.value, pseudonym, null, 32, CsgContactOrigin.LOCAL_CREATION);
        }

        return contact;
    }

    public synchronized DbContact getOrCreateContact(Uid uid, String displayName) {
        return getOrCreateContact(uid, displayName, null);
    }

    /**
     * Synchronized so the lookup and the creation act as one step on this instance, and two
     * threads asking for the same new uid get one stored contact. Direct calls to createContact
     * skip this lock.
     */
    public synchronized DbContact getOrCreateContact(Uid uid, String pseudonym, BehalfOf behalfOf) {
        DbContact contact = ((ContactRepositoryImpl) contactRepository).getContactByUid(uid.value);

        if (contact == null) {
            contact = createContact(uid, pseudonym, behalfOf);
        }

        return contact;
    }

    /**
     * Greenrobot EventBus calls methods with this name off the main thread for each posted
     * OnContactRestrictedResponseEvent.
     */
    public void onEventBackgroundThread(OnContactRestrictedResponseEvent event) {
        restrictContact(event.uid);
    }

    public void restrictContact(String uid) {
        ((ContactRepositoryImpl) contactRepository).addFlags(uid, 16);
    }

    /**
     * Flips notificationsEnabled on the caller's object, saves it and returns the new value: a
     * contact with notifications on ends up off and the call returns false.
     */
    public boolean toggleContactFlag(DbContact contact) {
        contact.notificationsEnabled = !contact.notificationsEnabled;
        ContactRepository contactRepository = CsgProvider.INSTANCE.getStorageAgent().getContactRepository();
        ((ContactRepositoryImpl) contactRepository).updateContact(contact);
        return contact.notificationsEnabled;
    }

    /**
     * The picture request, with empty uri, authorization and key material, is stored even when no
     * contact has this uid; it is sent through the gateway only when one does.
     */
    public void sendProfilePictureRequest(String uid) {
        UpdateGroupPictureCciRequest updateGroupPictureCciRequest = new UpdateGroupPictureCciRequest(uid, "", "", "", "image/jpeg");
        ((CciRequestRepositoryImpl) CsgProvider.INSTANCE.getStorageAgent().getCciRequestRepository()).insertUpdateGroupPictureRequest(updateGroupPictureCciRequest);
        DbContact contact = ((ContactRepositoryImpl) CsgProvider.INSTANCE.getStorageAgent().getContactRepository()).getContactByUid(uid);
        if (contact != null) {
            CsgProvider.INSTANCE.getConversationsAgent().sendGatewayRequest(new SendCciGatewayRequest(contact, NetworkFunctions.gson, updateGroupPictureCciRequest));
        }
    }

    public boolean applyContactStatus(DbContact contact) {

        // When the helper check on contactStatus passes, flag value 2 is cleared and false
        // returned; otherwise flag value 2 is set and true returned.
        if (SafeParcelWriter.e(contact.contactStatus)) {
            ((ContactRepositoryImpl) contactRepository).removeFlag(contact, 2);
            return false;
        }

        ((ContactRepositoryImpl) contactRepository).addFlags(contact, 2);
        return true;
    }

    /**
     * The uid must belong to a stored contact, because its fields are read without a null check.
     * Group members go first, then the conversation, then the contact service entry, and last the
     * stored row.
     */
    public void deleteContact(String uid) {

        final DbContact contact = ((ContactRepositoryImpl) contactRepository).getContactByUid(uid);

        // For a contact whose status passes this check, its uid is used as a group id and that
        // group's member rows are deleted.
        if (SafeParcelWriter.f(contact.contactStatus)) {
            ((GroupMembersRepositoryImpl) ((RepositoryFactoryImpl) CsgProvider.INSTANCE.getStorageAgent().repositoryFactory).getRepository(GroupMemberRepository.class)).deleteMembersByGroup(contact.uid);
        }

        final DbConversation contactConversation = ((ConversationRepositoryImpl) conversationRepository).findByContactId(contact.id);

        if (contactConversation != null) {
            ((ConversationRepositoryImpl) conversationRepository).deleteConversation(contactConversation);
        }

        ((ContactServiceImpl) CsgProvider.INSTANCE.getContactService()).removeContact(contact.id);
        ((ContactRepositoryImpl) contactRepository).delete(contact);
    }

    /**
     * Returns at once; a pool thread reads every contact and sends their keys, and an empty list
     * sends nothing.
     */
    public void uploadContacts() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // runs in background thread
                List<DbContact> dbContacts = ((ContactRepositoryImpl) contactRepository).getAllContacts();

                if (dbContacts.size() > 0) {
                    CsgProvider.INSTANCE.getConversationsAgent().sendContactKeys(dbContacts);
                }
            }
        });
    }

    /** Sends the user's changed profile card to every contact. */
    public void sendUpdates() {
        // Runs on the caller's thread and sends one contact response per stored contact.
        for (DbContact contact : ((ContactRepositoryImpl) contactRepository).getAllContacts()) {
            CsgProvider.INSTANCE.getConversationsAgent().sendContactResponse(contact);
        }
    }

    /**
     * Updates the contact from the given profile card.
     */
    public synchronized void updateContactProfile(DbContact contact, ProfileCard cardData) {
        // Shares this instance's lock with getOrCreateContact, so a profile update and a contact
        // creation never overlap.
        final ContactProfileUpdater profileDatUpdate = new ContactProfileUpdater(context, contact, cardData, contactRepository);
        profileDatUpdate.updateContact();
    }


    /**
     * displayName is used as the contact uid. With no such contact nothing happens; otherwise the
     * picture's download uri is saved and linked to the contact, then a request with the uri,
     * authorization and base64 key material is stored and sent to it.
     */
    @Override
    public void onSuccess(String uri, String authorization, byte[] privateKey, String displayName) {
        ContactRepositoryImpl contactRepository = (ContactRepositoryImpl) CsgProvider.INSTANCE.getStorageAgent().getContactRepository();
        DbContact dbContact = contactRepository.getContactByUid(displayName);
        if (dbContact != null) {
            DbContactProfilePicture profilePicture = ((ContactRepositoryImpl) this.contactRepository).getProfilePicture(dbContact);
            profilePicture.profileImageDownloadUri = uri;
            contactRepository.savePicture(profilePicture);
            dbContact.setProfilePicture(profilePicture);
            contactRepository.updateContact(dbContact);
            UpdateGroupPictureCciRequest updateGroupPictureCciRequest = new UpdateGroupPictureCciRequest(displayName, uri, authorization, Utils.base64Encode(privateKey), "image/jpeg");
            ((CciRequestRepositoryImpl) CsgProvider.INSTANCE.getStorageAgent().getCciRequestRepository()).insertUpdateGroupPictureRequest(updateGroupPictureCciRequest);
            CsgProvider.INSTANCE.getConversationsAgent().sendGatewayRequest(new SendCciGatewayRequest(dbContact, NetworkFunctions.gson, updateGroupPictureCciRequest));
        }
    }

    /**
     * Keeps the uri and authorization header as the user's avatar values, then starts a contact
     * key upload.
     */
    @Override
    public void onError(String uri, String authorizationHeader) {
        PrivateStorage.INSTANCE.putString(PrivateKey.USER_AVATAR_URI, uri);
        PrivateStorage.INSTANCE.putString(PrivateKey.USER_AVATAR_AUTH, authorizationHeader);
        uploadContacts();
    }

    @Override
    public void onStart() {
        // Without a temporary avatar file the stored avatar path is cleared; otherwise the file is
        // copied to that path and then deleted.
        File file = ArchiverUtils.getAvatarTempFile();
        if (!file.exists()) {
            PrivateStorage.INSTANCE.putString(PrivateKey.USER_AVATAR_PATH, "");
        } else {
            String fileOrigin = (String) file.getAbsolutePath();
            String fileDestine = PrivateStorage.INSTANCE.getString(PrivateKey.USER_AVATAR_PATH);

            try {
                File newFile = new File(fileDestine);
                if (!newFile.exists()) {
                    newFile.createNewFile();
                }
                InputStream in = new FileInputStream(new File(fileOrigin));
                // The nested finally blocks close the output stream and then the input stream,
                // even when a read or write fails.
                try {
                    OutputStream out = new FileOutputStream(newFile);
                    try {
                        // 1024 << 6 is 65536, so the copy runs in 64 KiB chunks until read returns
                        // -1.
                        byte[] buf = new byte[1024 << 6];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }

            } catch (FileNotFoundException ex) {
                // Copy errors are only logged, and the temporary file below is deleted anyway.
                Logger.logMessage("FileUtils", "[copy] [" + ex.getMessage() + "]");
            } catch (IOException e) {
                Logger.logMessage("FileUtils", "[copy] [" + e.getMessage() + "]");
            }

            try {
                File fileTemp = ArchiverUtils.getAvatarTempFile();
                if (fileTemp.exists()) {
                    fileTemp.delete();
                }
            } catch (Exception e) {
                Logger.logMessage("ContactsAgent", "[removePreviousAvatar] [" + e.getMessage() + "]");
            }
        }

        Activity activity = MainApplication.currentActivity;
        // The message needs a focused view to attach to, so it is skipped when no activity is
        // current or nothing has focus.
        if (activity != null && activity.getCurrentFocus() != null) {
            ArchiverUtils.showMessage(activity.getCurrentFocus(), R.string.profile_picture_upload_failed);
        }

        EventBus.getDefault().post(new OnUserProfileDetailsReceived());
    }
}
