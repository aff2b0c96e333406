package com.prireto.sc3.interfaces;

public interface AccountDetailsController {

    public void setPath(String path);

    /**
     * setKeyMaterial takes a String, but the key material is read back as bytes.
     */
    public byte[] getKeyMaterial();

    public String getPath();

    public void setKeyMaterial(String keyMaterial);

    public String getDisplayName();

    public void setUri(String uri);

    public void clear();

    public void setMimeType(String mimeType);

    public void setAuthorization(String authorization);
}
