/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): the served AAR needs Android's native
 * libraries, which don't load under Robolectric. This stand-in hands every call on to
 * android.database.sqlite. The data is NOT encrypted here: passwords are accepted and ignored.
 */
package net.sqlcipher;

/** SQLCipher's cursor type: an android.database.Cursor. */
public interface Cursor extends android.database.Cursor {
}
