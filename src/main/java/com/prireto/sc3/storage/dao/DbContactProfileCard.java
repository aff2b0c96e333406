/*
 * Holds one profile card row and works out the name shown for a contact: the nickname, else first
 * and last name, else the last alias, else null. Cards sort by that name through Comparable, and
 * null names come first. The static SqlProperty fields describe columns of the card table for
 * typed queries.
 */
package com.prireto.sc3.storage.dao;

import android.text.TextUtils;

import com.soltavia.csg4.typed_query.SqlProperty;

import java.io.Serializable;

/**
 * Entity mapped to table "DB_CONTACT_PROFILE_CARD".
 */
public class DbContactProfileCard implements Serializable, Comparable {
    /**
     * Ordinals match those in DbContactProfileCardDao.Properties: FIRST_NAME 1, LAST_NAME 2,
     * NICKNAME 3, INITIAL_ALIAS 5.
     */
    public static final SqlProperty FirstName = new SqlProperty(1, String.class, "firstName", false, "FIRST_NAME", "DB_CONTACT_PROFILE_CARD");
    public static final SqlProperty LastName = new SqlProperty(2, String.class, "lastName", false, "LAST_NAME", "DB_CONTACT_PROFILE_CARD");
    public static final SqlProperty Nickname = new SqlProperty(3, String.class, "nickname", false, "NICKNAME", "DB_CONTACT_PROFILE_CARD");
    public static final SqlProperty InitialAlias = new SqlProperty(5, String.class, "initialAlias", false, "INITIAL_ALIAS", "DB_CONTACT_PROFILE_CARD");

    public Long id;
    public String firstName;
    public String lastName;
    public String nickname;
    public String about;
    public String initialAlias;
    public String lastAlias;

    public DbContactProfileCard() {
    }

    public DbContactProfileCard(Long id, String firstName, String lastName, String nickname, String about, String initialAlias, String lastAlias) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.nickname = nickname;
        this.about = about;
        this.initialAlias = initialAlias;
        this.lastAlias = lastAlias;
    }

    /**
     * Example: "Ann" and "Lee" give "Ann Lee". A null or empty lastName gives firstName alone. A
     * null firstName with lastName "Lee" gives "null Lee", because String.format prints null as
     * the text null.
     */
    public String getFullName() {
        String fullName;
        if(TextUtils.isEmpty(lastName)){
            fullName = firstName;
        }else {
            fullName = String.format("%s %s", firstName, lastName);
        }
        return fullName;
    }

    /**
     * The last name on its own is never used, since the full name is tried only when firstName is
     * non-empty. initialAlias plays no part in the choice.
     */
    public String getDisplayName() {

        // nickname first, then full name, then the last alias
        if(!TextUtils.isEmpty(nickname)){
            return nickname;
        } else if(!TextUtils.isEmpty(firstName)){
            return getFullName();
        } else if (!TextUtils.isEmpty(lastAlias)) {
            return lastAlias;
        } else {
            return null;
        }
    }

    public String getAbout() {
        return about;
    }

    /**
     * Compares this profile card to another by display name.
     *
     * @param pc profile card that the displayname will be compared to.
     * @return comparison score.
     */
    public int compareByDisplayName(DbContactProfileCard pc) {
        // Ordering is String.compareTo on display names, so it is case-sensitive. Null names sort first.
        String name = this.getDisplayName();
        String otherName = pc.getDisplayName();
        if (name == null || otherName == null) {
            // Example: "Ann" compared with a card whose display name is null returns 1; two null
            // names return 0.
            return name == null ? (otherName == null ? 0 : -1) : 1;
        }
        return name.compareTo(otherName);
    }

    @Override
    public int compareTo(Object o) {
        // The cast throws ClassCastException when o is not a DbContactProfileCard.
        DbContactProfileCard pc = (DbContactProfileCard) o;
        return compareByDisplayName(pc);
    }
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
