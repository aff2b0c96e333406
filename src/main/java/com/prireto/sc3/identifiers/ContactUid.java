package com.prireto.sc3.identifiers;

/** The uid of a person's account. */
public class ContactUid extends Uid {
    public ContactUid(String value) {
        super(value);
    }
}
