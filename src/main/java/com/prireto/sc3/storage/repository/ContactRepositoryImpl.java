/*
 * Keeps a contact and its linked rows consistent across the DAOs. Creation inserts the profile
 * card, picture, contact and alias together, and deletion removes aliases, keys, card and picture
 * before the contact. Write methods other than savePicture are synchronized on the repository,
 * while lookups are not. Several writes end by telling CsgProvider's contact service, and deletion
 * also posts a ContactDeletedEvent on the event bus. Lookups by uid or alias return the first
 * matching row or null, and mapContact turns a stored contact into the CsgContact the rest of the
 * app uses.
 */
package com.prireto.sc3.storage.repository;

import com.prireto.sc3.eventbus.events.contacts.ContactDeletedEvent;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbContactAlias;
import com.prireto.sc3.storage.dao.DbContactAliasDao;
import com.prireto.sc3.storage.dao.DbContactDao;
import com.prireto.sc3.storage.dao.DbContactKey;
import com.prireto.sc3.storage.dao.DbContactKeyDao;
import com.prireto.sc3.storage.dao.DbContactProfileCard;
import com.prireto.sc3.storage.dao.DbContactProfileCardDao;
import com.prireto.sc3.storage.dao.DbContactProfilePicture;
import com.prireto.sc3.storage.dao.DbContactProfilePictureDao;
import com.soltavia.csg4.services.contact.CsgContact;
import com.soltavia.csg4.services.contact.CsgContactOrigin;
import com.soltavia.csg4.services.CsgProvider;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores contacts with their profile card, profile picture, aliases and keys. contactStatus holds
 * the contact's flag bits (1 contact, 2 favourite, 16 inactive, 32 group, ...).
 */
public class ContactRepositoryImpl implements ContactRepository {

    /**
     * The repository holds no state beyond these DAOs and the bus, so all contact data lives in
     * the database and the entity objects.
     */
    public final DbContactProfileCardDao contactProfileCardDao;
    public final DbContactDao contactDao;
    public final DbContactProfilePictureDao contactProfilePictureDao;
    public final EventBus eventBus;
    public final DbContactKeyDao contactKeyDao;
    public final DbContactAliasDao contactAliasDao;

    public ContactRepositoryImpl(DbContactProfileCardDao contactProfileCardDao, DbContactDao contactDao,
                                 DbContactProfilePictureDao contactProfilePictureDao, EventBus eventBus,
                                 DbContactKeyDao contactKeyDao, DbContactAliasDao contactAliasDao) {
        this.contactProfileCardDao = contactProfileCardDao;
        this.contactDao = contactDao;
        this.contactProfilePictureDao = contactProfilePictureDao;
        this.eventBus = eventBus;
        this.contactKeyDao = contactKeyDao;
        this.contactAliasDao = contactAliasDao;
    }

    public DbContact findContactById(Long id) {
        return contactDao.load(id);
    }

    public DbContact getContactByUid(String uid) {
        // Several rows with one uid would give whichever the query returns first; no row gives
        // null.
        return first(contactDao.queryWithJoins("WHERE T.\"UID\"=?", uid));
    }

    public DbContact getContactByAlias(String alias) {
        // Matches a contact through any of its alias rows, not only the alias on its card.
        return first(contactDao.queryWithJoins(
                "WHERE T.\"_id\" IN (SELECT \"CONTACT_ID\" FROM DB_CONTACT_ALIAS WHERE \"NAME\"=?)", alias));
    }

    public List<DbContact> getAllContacts() {
        // An empty clause returns every contact together with its joined rows.
        return contactDao.queryWithJoins("");
    }

    private static DbContact first(List<DbContact> contacts) {
        // Null for an empty list, so callers test for null rather than catch an index error.
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    /**
     * A new contact with an empty picture, a card holding the nickname with the alias as initial
     * and last alias, and the alias as its first alias row.
     */
    public synchronized DbContact createContact(String uid, String alias, String nickname, int status,
                                                CsgContactOrigin origin) {
        // The card's initial and last alias are both set to alias. The card and picture are
        // inserted before the contact that links to them, and the alias row after it.
        DbContactProfileCard profileCard = new DbContactProfileCard(null, null, null, nickname, null, alias, alias);
        contactProfileCardDao.insert(profileCard);
        DbContactProfilePicture profilePicture = new DbContactProfilePicture();
        contactProfilePictureDao.insert(profilePicture);

        DbContact contact = new DbContact(uid, origin);
        contact.timestampCreated = new Date();
        contact.contactStatus = status;
        contact.notificationsEnabled = true;
        // Direction starts empty rather than null; mapContact likewise turns a null direction into
        // an empty one.
        contact.contactDirection = "";
        contact.setProfileCard(profileCard);
        contact.setProfilePicture(profilePicture);
        contactDao.insert(contact);
        // A null alias leaves the contact with no alias row, so getContactByAlias cannot find it.
        if (alias != null) {
            contactAliasDao.insert(new DbContactAlias(alias, contact));
        }
        // The contact service hears of the contact only after all its rows are written.
        CsgProvider.INSTANCE.getContactService().notifyContactCreated(contact);
        return contact;
    }

    /** A contact added by the user: flag 1, created locally. */
    public DbContact createContact(String uid, String alias, String nickname) {
        // Flag value 1 and a local origin; the group service's addAllMembers creates contacts
        // through this form.
        return createContact(uid, alias, nickname, 1, CsgContactOrigin.LOCAL_CREATION);
    }

    /** Writes the contact row and, when loaded, its profile card and picture. */
    public synchronized void updateContact(DbContact contact) {
        contactDao.update(contact);
        // A card or picture that is null on the object is left untouched in the database, while
        // the contact row is always written.
        if (contact.profileCard != null) {
            contactProfileCardDao.update(contact.profileCard);
        }
        if (contact.profilePicture != null) {
            contactProfilePictureDao.update(contact.profilePicture);
        }
        CsgProvider.INSTANCE.getContactService().notifyContactUpdated(contact);
    }

    /** Deletes the contact with its card, picture, aliases and keys. */
    public synchronized void delete(DbContact contact) {
        // Linked rows go first and the contact row last; the bus event and then the contact
        // service hear of the deletion, in that order.
        for (DbContactAlias alias : contact.getAliases()) {
            contactAliasDao.delete(alias);
        }
        for (DbContactKey key : contact.getKeys()) {
            contactKeyDao.delete(key);
        }
        contactProfileCardDao.deleteByKey(contact.profileCardId);
        contactProfilePictureDao.deleteByKey(contact.profilePictureId);
        contactDao.delete(contact);
        eventBus.post(new ContactDeletedEvent(contact));
        CsgProvider.INSTANCE.getContactService().notifyContactDeleted(contact);
    }

    public DbContactProfileCard getProfileCard(DbContact contact) {
        return contact.getProfileCard();
    }

    public DbContactProfilePicture getProfilePicture(DbContact contact) {
        return contact.getProfilePicture();
    }

    /**
     * Writes only the picture row, without the lock and with no notification, unlike
     * updateContact.
     */
    public void savePicture(DbContactProfilePicture profilePicture) {
        contactProfilePictureDao.update(profilePicture);
    }

    /** The contact's alias rows become exactly these aliases. */
    public synchronized void updateAliases(DbContact contact, List<String> aliases) {
        // Example: with stored aliases a and b and the new list b and c, a is deleted, b is kept
        // and c is inserted. Names compare exactly, so names that differ only in case count as
        // different.
        contact.resetAliases();
        for (DbContactAlias alias : contact.getAliases()) {
            if (!aliases.contains(alias.name)) {
                contactAliasDao.delete(alias);
            }
        }
        for (String name : aliases) {
            boolean stored = false;
            for (DbContactAlias alias : contact.getAliases()) {
                // The |= keeps stored true once any stored alias equals name.
                stored |= name.equals(alias.name);
            }
            if (!stored) {
                contactAliasDao.insert(new DbContactAlias(name, contact));
            }
        }
        contact.resetAliases();
    }

    /** Stores the key under its core identifier, replacing one stored under the same identifier. */
    public synchronized void updateContactKey(DbContact contact, String coreIdentifier, String coreVersion,
                                              byte[] keyData) {
        // An existing key under coreIdentifier is overwritten in place; otherwise a new key is
        // linked to the contact.
        DbContactKey key = contact.findKey(coreIdentifier);
        if (key == null) {
            key = new DbContactKey();
            key.coreIdentifier = coreIdentifier;
            key.setContact(contact);
        }
        key.coreVersion = coreVersion;
        key.keyData = keyData;
        key.createdAt = new Date();
        // Every store resets verification and the creation time, even when the key data is
        // unchanged.
        key.verified = false;
        // A key without an id has never been stored, so it is inserted; a found key is updated.
        if (key.id == null) {
            contactKeyDao.insert(key);
        } else {
            contactKeyDao.update(key);
        }
        contact.resetKeys();
    }

    /** Forgets the contact's keys, so the next contact request brings them anew. */
    public synchronized void resetContactKey(DbContact contact) {
        contact.resetKeys();
        // Each key of the contact is deleted; the contact row and its flags stay.
        for (DbContactKey key : contact.getKeys()) {
            contactKeyDao.delete(key);
        }
        contact.resetKeys();
    }

    public synchronized void addFlags(DbContact contact, int flags) {
        // Passes flags as both arguments of setFlagBits, where removeFlag passes 0 and the flag;
        // both then write the row and notify the contact service.
        contact.setFlagBits(flags, flags);
        contactDao.update(contact);
        CsgProvider.INSTANCE.getContactService().notifyContactUpdated(contact);
    }

    public synchronized void addFlags(String uid, int flags) {
        // An unknown uid changes nothing and notifies no one.
        DbContact contact = getContactByUid(uid);
        if (contact != null) {
            addFlags(contact, flags);
        }
    }

    public synchronized void removeFlag(DbContact contact, int flag) {
        contact.setFlagBits(0, flag);
        contactDao.update(contact);
        CsgProvider.INSTANCE.getContactService().notifyContactUpdated(contact);
    }

    public CsgContact mapContact(DbContact contact) {
        DbContactProfileCard profileCard = contact.getProfileCard();
        List<String> aliases = new ArrayList<>();
        for (DbContactAlias alias : contact.getAliases()) {
            aliases.add(alias.name);
        }
        DbContactProfilePicture picture = contact.getProfilePicture();
        // Only the key stored under the identifier "score" is handed on; a contact without one
        // maps with null key data.
        DbContactKey key = contact.findKey("score");
        // A contact without a card maps with a null name and about text, and one without a picture
        // maps with a null image uri and key material.
        return new CsgContact(contact.id, contact.uid, profileCard != null ? profileCard.getDisplayName() : null,
                aliases, SafeParcelWriter.f(contact.contactStatus),
                contact.contactDirection != null ? contact.contactDirection : "", SafeParcelWriter.g(contact.contactStatus),
                picture != null ? picture.profileImageUri : null, picture != null ? picture.profileImageKeyMaterial : null,
                !SafeParcelWriter.h(contact.contactStatus) && !SafeParcelWriter.d(contact.contactStatus),
                SafeParcelWriter.i(contact.contactStatus), profileCard != null ? profileCard.about : null,
                key != null ? key.keyData : null, SafeParcelWriter.e(contact.contactStatus), contact.notificationsEnabled);
    }

    /** The group gateway's control users: the contacts flagged 4 (system). */
    public List<DbContact> getAllEcsControlContacts() {
        // Loads every contact with its joins and filters in memory, so the cost grows with the
        // whole contact list.
        List<DbContact> contacts = new ArrayList<>();
        for (DbContact contact : getAllContacts()) {
            if (SafeParcelWriter.g(contact.contactStatus)) {
                contacts.add(contact);
            }
        }
        return contacts;
    }
}
