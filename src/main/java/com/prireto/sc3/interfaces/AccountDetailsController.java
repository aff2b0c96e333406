package com.prireto.sc3.interfaces;

public interface AccountDetailsController {

    public void setPrivateKey(String key);

    /**
     * The setter takes a String, but the key is read back as bytes.
     */
    public byte[] getPrivateKey();

    public String getDisplayName();

    public void setDisplayName(String displayName);

    public String getUri();

    public void setUri(String uri);

    public void clear();

    public void setMimeType(String mimeType);

    public void setAuthorization(String authorization);
}
