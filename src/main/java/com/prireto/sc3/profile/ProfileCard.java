/*
 * Holds one user's profile card, each field mapped by Gson to a snake_case JSON key and all of
 * them set at once by the constructor.
 */
package com.prireto.sc3.profile;

import com.google.gson.annotations.SerializedName;

/**
 * This class contains basic properties of SC Profile card
 */
public class ProfileCard {

    // First name of user
    @SerializedName("first_name")
    public String firstName;

    // Last name of user
    @SerializedName("last_name")
    public String lastName;

    // URI of the user
    @SerializedName("uri")
    public String uri;

    // Authorization value
    @SerializedName("authorization")
    public String authorization;

    // Key material of the user
    @SerializedName("key_material")
    public String keyMaterial;

    // Card type
    @SerializedName("type")
    public String type;

    // A freeform user description
    @SerializedName("about")
    public String about;

    // Aliases of the user
    @SerializedName("aliases")
    public String[] aliases;

    /**
     * Takes every field in declaration order; the aliases array reference is stored as passed, so
     * later changes the caller makes to that array show through.
     */
    public ProfileCard(String firstName, String lastName, String uri, String authorization,
                       String keyMaterial, String type, String about, String[] aliases) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.uri = uri;
        this.authorization = authorization;
        this.keyMaterial = keyMaterial;
        this.type = type;
        this.about = about;
        this.aliases = aliases;
    }

    public String getAbout() {
        return about;
    }

    /**
     * Returns the stored array itself, so callers share it with this card.
     */
    public String[] getAliases() {
        return aliases;
    }

    public String getAuthorization() {
        return authorization;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getKeyMaterial() {
        return keyMaterial;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {
        // Builds key:value pairs named after the JSON keys, each ending in a semicolon, for
        // example first_name:A;last_name:B; then about, uri, authorization, key_material and type;
        // aliases are left out, and a null field prints as null.
        final StringBuilder sb = new StringBuilder();
        sb.append("first_name:").append(firstName).append(";");
        sb.append("last_name:").append(lastName).append(";");
        sb.append("about:").append(about).append(";");
        sb.append("uri:").append(uri).append(";");
        sb.append("authorization:").append(authorization).append(";");
        sb.append("key_material:").append(keyMaterial).append(";");
        sb.append("type:").append(type).append(";");

        return sb.toString();
    }
}
