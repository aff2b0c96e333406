/*
 * Reads and writes the user's avatar settings in private storage, under the same keys that
 * ContactsAgent reads to build the profile card and to place the avatar file. Setters store
 * strings as given, and clear does nothing.
 */
package com.prireto.sc3.controller;

import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;
import com.soltavia.csg4.utils.CsgUtils;
import com.prireto.sc3.interfaces.AccountDetailsController;
import com.prireto.sc3.utils.Utils;

public class UserDetailsController implements AccountDetailsController {

    @Override
    public void setPath(String path) {
        PrivateStorage.INSTANCE.putString(PrivateKey.USER_AVATAR_PATH, path);
    }

    @Override
    public void setKeyMaterial(String keyMaterial) {
        PrivateStorage.INSTANCE.putString(PrivateKey.USER_AVATAR_KEY_MATERIAL, keyMaterial);
    }

    @Override
    public void clear() {

    }

    @Override
    public String getDisplayName() {
        // The display name comes from CsgUtils, not from private storage.
        return CsgUtils.INSTANCE.getUserDisplayName();
    }

    @Override
    public void setMimeType(String mimeType) {
        PrivateStorage.INSTANCE.putString(PrivateKey.USER_AVATAR_MIME_TYPE, mimeType);
    }

    @Override
    public void setAuthorization(String authorization) {
        PrivateStorage.INSTANCE.putString(PrivateKey.USER_AVATAR_AUTH, authorization);
    }

    @Override
    public byte[] getKeyMaterial() {
        // Key material is kept as base64 text, so setKeyMaterial must receive base64 for this
        // decode to return the original bytes.
        return Utils.base64Decode(PrivateStorage.INSTANCE.getString(PrivateKey.USER_AVATAR_KEY_MATERIAL));
    }

    @Override
    public String getPath() {
        return PrivateStorage.INSTANCE.getString(PrivateKey.USER_AVATAR_PATH);
    }

    @Override
    public void setUri(String uri) {
        PrivateStorage.INSTANCE.putString(PrivateKey.USER_AVATAR_URI, uri);
    }
}
