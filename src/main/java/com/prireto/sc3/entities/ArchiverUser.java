package com.prireto.sc3.entities;

/**
 * The archiver account the profile names (ProfileUpdateListener.ProfileResponseModel.archiverUsers):
 * the archive copies of calls and messages go to it.
 */
public class ArchiverUser {
    public String fingerprint;
    public String uid;
    public String alias;
}
