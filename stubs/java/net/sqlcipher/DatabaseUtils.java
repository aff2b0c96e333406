/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), handing on to android.database; see
 * Cursor.java. Not encrypted here.
 */
package net.sqlcipher;

public class DatabaseUtils {
    public static String sqlEscapeString(String value) {
        return android.database.DatabaseUtils.sqlEscapeString(value);
    }
}
