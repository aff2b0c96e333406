package com.prireto.sc3.identifiers;

/** A server uid; a plain Uid names an account that is not a personal contact (a group). */
public class Uid {
    public final String value;

    public Uid(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
