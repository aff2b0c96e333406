package com.prireto.sc3.utils;

/**
 * The password strength rules a sign-up password can fail.
 */
public final class PasswordUtils {
public enum Error {
    RULE1,
    RULE2,
    RULE1_DUE_TO_RULE3,
    RULE2_DUE_TO_RULE3
}
}
