package com.prireto.sc3.entities;

/** The archiver account that the user's profile names. */
public class ArchiverUser {
    public String uid;
    public String alias;
    public String fingerprint;
}
