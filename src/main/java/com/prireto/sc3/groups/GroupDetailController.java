/*
 * Adapts a stored group contact to the account-details picture interface. The constructor looks up
 * the contact, its profile card and its profile picture by uid, the getters read the picture
 * record, and the setters edit that record and write it back through savePicture. All state lives
 * in the three loaded fields, so calls only work once construction has found the contact. setPath
 * and setKeyMaterial save at once, while setUri and clear change memory only.
 */
package com.prireto.sc3.groups;

import android.net.Uri;

import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.contact.ContactServiceImpl;
import com.soltavia.csg4.services.contact.CsgContactService;
import com.prireto.sc3.interfaces.AccountDetailsController;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbContactProfileCard;
import com.prireto.sc3.storage.dao.DbContactProfilePicture;
import com.prireto.sc3.storage.repository.ContactRepository;
import com.prireto.sc3.storage.repository.ContactRepositoryImpl;
import com.prireto.sc3.utils.Utils;

import java.io.File;

public class GroupDetailController implements AccountDetailsController {
    public DbContact contact;
    public String groupUid;
    public DbContactProfileCard profileCard;
    public DbContactProfilePicture profilePicture;

    /**
     * Fields stay null when groupUid is null or blank, or when no contact has that uid. Only
     * getDisplayName() guards against this; the other accessors need profilePicture to be loaded.
     * The repository must be a ContactRepositoryImpl, or the cast throws ClassCastException.
     */
    public GroupDetailController(String groupUid) {
        this.groupUid = groupUid;
        if (groupUid != null && !groupUid.trim().isEmpty()) {
            ContactRepositoryImpl cr = (ContactRepositoryImpl) CsgProvider.INSTANCE.getStorageAgent().getContactRepository();
            contact = cr.getContactByUid(groupUid);
            if (contact != null) {
                profileCard = cr.getProfileCard(contact);
                profilePicture = cr.getProfilePicture(contact);
            }
        }
    }

    @Override
    public byte[] getKeyMaterial() {
        return profilePicture.profileImageKeyMaterial;
    }

    @Override
    public void setPath(String path) {
        if (path.isEmpty()) {
            // An empty path removes the picture through the contact service
            CsgContactService service = CsgProvider.INSTANCE.getContactService();
            ((ContactServiceImpl) service).removeProfilePicture(contact.id);
        } else {
            profilePicture.profileImageUri = Uri.fromFile(new File(path)).toString();
        }
        // Runs in both branches, so after a removal the in-memory picture record and the contact
        // are also written back.
        savePicture();
    }

    @Override
    public String getPath() {
        return profilePicture.profileImageUri;
    }

    @Override
    public void setKeyMaterial(String keyMaterial) {
        // Key material arrives as base64 text and is kept as raw bytes, which getKeyMaterial hands
        // back unchanged.
        profilePicture.profileImageKeyMaterial = Utils.base64Decode(keyMaterial);
        savePicture();
    }

    @Override
    public String getDisplayName() {
        return contact != null && profileCard != null && profilePicture != null
                ? profileCard.getDisplayName()
                : "";
    }

    @Override
    public void setUri(String uri) {
        // Unlike setPath and setKeyMaterial, no savePicture call follows, so the download URI is
        // stored only when a later save runs.
        profilePicture.profileImageDownloadUri = uri;
    }

    @Override
    public void setMimeType(String s) {

    }

    @Override
    public void setAuthorization(String s) {

    }

    @Override
    public void clear() {
        // Clears the picture in memory only: byte fields become null and URI fields empty strings,
        // with nothing saved until savePicture is called.
        profilePicture.profileImage = null;
        profilePicture.profileImageDownloadUri = "";
        profilePicture.profileImageKeyMaterial = null;
        profilePicture.profileImageUri = "";
    }

    /**
     * Writes the picture record first and then the contact, using the objects the constructor
     * loaded.
     */
    public final void savePicture() {
        ContactRepository repository = CsgProvider.INSTANCE.getStorageAgent().getContactRepository();
        ContactRepositoryImpl impl = (ContactRepositoryImpl) repository;
        impl.savePicture(profilePicture);
        impl.updateContact(contact);
    }
}
