/*
 * Applies a received profile card to a stored contact. It copies trimmed names and the about text,
 * may rebuild the nickname, refreshes the profile-picture row and saves the contact. In the same
 * call it hashes the card's aliases and starts a UID lookup through ContactApi with this object as
 * listener. onContactsFound then keeps only aliases whose result points to this contact's uid and
 * stores them. aliasByHash is the state shared between the two steps, so onContactsFound depends
 * on updateContact having filled it. The repository is cast to ContactRepositoryImpl everywhere,
 * so any other ContactRepository implementation fails with ClassCastException.
 */
package com.prireto.sc3.contacts;

import android.content.Context;
import android.text.TextUtils;

import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.contact.ContactServiceImpl;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.profile.ProfileCard;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbContactProfileCard;
import com.prireto.sc3.storage.dao.DbContactProfilePicture;
import com.prireto.sc3.storage.repository.ContactRepository;
import com.prireto.sc3.storage.repository.ContactRepositoryImpl;
import com.prireto.sc3.utils.Utils;
import com.prireto.sc3.webservices.contact.ContactApi;
import com.prireto.sc3.webservices.contact.ContactQueryResponseDto;
import com.prireto.sc3.webservices.contact.requests.ContactAPIRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactProfileUpdater implements ContactAPIRequest.ContactAPIListener {

    public final DbContact contact;
    public final ProfileCard profileCard;
    public final ContactRepository repository;

    /**
     * Maps each alias hash sent in the lookup back to the untrimmed alias it came from. It is
     * replaced on every updateContact call whose card has aliases.
     */
    public Map<String, String> aliasByHash;
    public ContactApi contactApi;

    public ContactProfileUpdater(Context context, DbContact contact, ProfileCard profileCard, ContactRepository repository) {
        this.contact = contact;
        this.profileCard = profileCard;
        this.repository = repository;

        contactApi = new ContactApi();
        contactApi.userUid = "update_tag";
    }

    @Override
    public void onSslError(String message, Throwable e) {
        Logger.logMessage(ContactProfileUpdater.class.getName(), String.format("SSL certificate error. Unable to update contact. %s", message));
    }

    @Override
    public void onNoConnection() {
        Logger.logMessage(ContactProfileUpdater.class.getName(), "Connection error. Unable to update contact");
    }

    public void updateContact() {
        String firstName = profileCard.getFirstName();
        String lastName = profileCard.getLastName();
        String about = profileCard.getAbout();

        // This local shadows the field. From here on, profileCard is the database row and
        // this.profileCard is the received card.
        DbContactProfileCard profileCard = ((ContactRepositoryImpl) repository).getProfileCard(contact);
        profileCard.firstName = firstName != null ? firstName.trim() : "";
        profileCard.setLastName(lastName != null ? lastName.trim() : "");
        profileCard.about = about != null ? about.trim() : "";

        // The nickname is rebuilt only when the SafeParcelWriter.f check on contactStatus passes
        // and at least one name is non-null. Example: first " Ann " and last "Lee" give "Ann Lee",
        // and first null with last "Lee" gives "Lee".
        if (SafeParcelWriter.f(contact.contactStatus) && (firstName != null || lastName != null)) {
            if (firstName == null) {
                profileCard.nickname = lastName.trim();
            } else if (lastName == null) {
                profileCard.nickname = firstName.trim();
            } else {
                profileCard.nickname = String.format("%s %s", firstName.trim(), lastName.trim());
            }
        }

        // Hashing or lookup errors are only logged, so the picture update and the save below still
        // run.
        try {
            if (this.profileCard != null && this.profileCard.getAliases() != null) {
                aliasByHash = new HashMap<>();
                ArrayList<String> hashes = new ArrayList<>();
                for (String alias : this.profileCard.getAliases()) {
                    // Blank aliases are never looked up. A repeated alias produces the same hash
                    // twice in the list and one map entry.
                    if (alias != null && !alias.trim().isEmpty()) {
                        // The hex string of the alias's SHA-256 digest is both the lookup key sent
                        // out and the key into aliasByHash.
                        final String hash = Utils.toHex(Utils.sha256(alias), 0, 32);
                        aliasByHash.put(hash, alias);
                        hashes.add(hash);
                    }
                }
                final String[] hashArr = hashes.toArray(new String[hashes.size()]);
                // Results come back through this object's ContactAPIListener methods, which the
                // lookup reports to.
                contactApi.listener = this;
                contactApi.lookupUids(hashArr);
            }
        } catch (Exception e) {
            Logger.logMessage(ContactProfileUpdater.class.getName(), String.format("Unable to validate contact aliases: %s", e.getMessage()));
        }

        DbContactProfilePicture profilePicture = ((ContactRepositoryImpl) repository).getProfilePicture(contact);
        // A missing picture row is created, inserted and attached before the comparison. Its null
        // download URI then differs from any non-null card URI.
        if (profilePicture == null) {
            profilePicture = new DbContactProfilePicture();
            CsgProvider.INSTANCE.getDaoSession().contactProfilePictureDao.insert(profilePicture);
            contact.setProfilePicture(profilePicture);
        }

        // TextUtils.equals treats two nulls as equal, so work happens only when the card's URI
        // changed.
        if (!TextUtils.equals(profilePicture.profileImageDownloadUri, this.profileCard.getUri())) {
            // If the key material, the authorization or the URI is empty, the stored picture is
            // removed instead of downloaded.
            if (TextUtils.isEmpty(this.profileCard.getKeyMaterial())
                    || TextUtils.isEmpty(this.profileCard.getAuthorization())
                    || TextUtils.isEmpty(this.profileCard.getUri())) {
                ((ContactServiceImpl) CsgProvider.INSTANCE.getContactService()).removeProfilePicture(contact.id);
            } else {
                // The old local image is cleared so the new download replaces it.
                profilePicture.profileImageUri = null;
                profilePicture.profileImageDownloadUri = this.profileCard.getUri();
                // The card carries the key material as base64, and the row stores it decoded.
                profilePicture.profileImageKeyMaterial = Utils.base64Decode(this.profileCard.getKeyMaterial());
                profilePicture.authToken = this.profileCard.getAuthorization();
                ((ContactServiceImpl) CsgProvider.INSTANCE.getContactService()).downloadProfilePicture(this.profileCard.getUri(), this.profileCard.getAuthorization(), contact.id);
            }
        }

        ((ContactRepositoryImpl) this.repository).updateContact(contact);
    }

    /**
     * A timeout is ignored without logging, and the aliases stay as they were.
     */
    @Override
    public void onTimeout() {
    }

    /**
     * A generic error is also ignored, and the aliases stay as they were.
     */
    @Override
    public void onGenericError() {
    }

    @Override
    public void onNoContactsFound() {
        Logger.logMessage(ContactProfileUpdater.class.getName(), "UID lookup failed. Unable to update contact");
    }

    @Override
    public void onContactsFound(Map<String, ContactQueryResponseDto> result) {
        try {
            // Without a result or a contact uid nothing can be matched, so the stored aliases are
            // left unchanged.
            if (result == null || contact == null || contact.uid == null || contact.uid.trim().isEmpty()) {
                return;
            }

            ArrayList<String> resolvedAliases = new ArrayList<>();
            for (Map.Entry<String, ContactQueryResponseDto> entry : result.entrySet()) {
                String contactAlias = entry.getKey();
                ContactQueryResponseDto responseDto = entry.getValue();
                // Result keys are the hashes that were sent, and aliasByHash turns them back into
                // alias text.
                String alias = aliasByHash.get(contactAlias);
                // An alias is kept only if its hash resolved to this contact's uid. Example: two
                // hashes found, one resolving to another uid, leaves one alias.
                if (contact.uid.equals(responseDto.contactUid)
                        && alias != null && !alias.trim().isEmpty()) {
                    resolvedAliases.add(alias.trim());
                }
            }

            ((ContactRepositoryImpl) repository).updateAliases(contact, resolvedAliases);
        } catch (Exception e) {
            Logger.logMessage(ContactProfileUpdater.class.getName(), String.format("Unable to update contact aliases: %s", e.getMessage()));
        }
    }
}
