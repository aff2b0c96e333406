/*
 * Creates a DB_SETTING name/value table and copies the app's settings from default shared
 * preferences into it, one row per setting. migrate first stores the database in a field, then
 * calls putStringSetting and putBooleanSetting, which read that field. The image quality float is
 * written inline. Each row's name is the PrivateKey's string form, and each value is stored as
 * text.
 */
package com.prireto.sc3.storage.migration;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cellcrypt.voicecypherultra.R;
import com.soltavia.csg4.storage.PrivateKey;
import com.prireto.sc3.MainApplication;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public class MigrateV32ToV33 implements Migration {

    /**
     * Set by migrate and read by both put helpers; it is null until migrate runs.
     */
    public SQLiteDatabase database;

    @Override
    public void migrate (final SQLiteDatabase database) {
        this.database = database;
        // SETTING_NAME is UNIQUE, so inserting the same key twice would make execSQL throw. Each
        // key below is written only once.
        this.database.execSQL("CREATE TABLE DB_SETTING (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'SETTING_NAME' STRING NOT NULL UNIQUE," + // 1: name
                "'SETTING_VALUE' STRING" + // 2: value
                ");");

        // Each read below returns its given default when the preference was never stored.
        final SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());

        // Migrate Strings
        putStringSetting(PrivateKey.USER_UID, sharedPreferences.getString("key.user.UID", ""));
        putStringSetting(PrivateKey.USER_DID, sharedPreferences.getString("key.user.DID", ""));
        // With a null default, a missing preference yields null, and putStringSetting then writes
        // no row for that key.
        putStringSetting(PrivateKey.API_VERSION, sharedPreferences.getString("key.app.API_VERSION", null));
        putStringSetting(PrivateKey.PUSH_TOKEN, sharedPreferences.getString("key.app.PUSH_TOKEN", null));
        putStringSetting(PrivateKey.USER_AVATAR_URI, sharedPreferences.getString("key.user.AVATAR_URI", null));
        putStringSetting(PrivateKey.USER_AVATAR_PATH, sharedPreferences.getString("key.user.AVATAR_PATH", ""));
        putStringSetting(PrivateKey.USER_AVATAR_AUTH, sharedPreferences.getString("key.user.AVATAR_AUTH", null));
        putStringSetting(PrivateKey.USER_SIGNALLING_TOKEN, sharedPreferences.getString("key.user.SIGNALLING_TOKEN", ""));
        putStringSetting(PrivateKey.USER_AVATAR_MIME_TYPE, sharedPreferences.getString("key.user.AVATAR_MIME_TYPE", null));
        putStringSetting(PrivateKey.USER_AVATAR_KEY_MATERIAL, sharedPreferences.getString("key.user.AVATAR_KEYMAT", null));
        putStringSetting(PrivateKey.ARCHIVER_CONTACT_UID, sharedPreferences.getString("key.app.ARCHIVER_CONTACT_UID", null));
        putStringSetting(PrivateKey.ARCHIVER_CONTACT_ALIAS, sharedPreferences.getString("key.app.ARCHIVER_CONTACT_ALIAS", null));
        putStringSetting(PrivateKey.ARCHIVER_CONTACT_FINGERPRINT, sharedPreferences.getString("key.app.ARCHIVER_CONTACT_FINGERPRINT", null));

        // Migrate Float
        final PrivateKey imageQualityKey = PrivateKey.IMAGE_QUALITY;
        // Float.toString gives the stored text, so the default 1F is stored as '1.0'.
        final float imageQuality = sharedPreferences.getFloat("key.app.CLEAR_IMAGE_QUALITY", 1F);
        this.database.execSQL("INSERT INTO DB_SETTING (SETTING_NAME, SETTING_VALUE) VALUES (" +
                "'" + imageQualityKey + "', '" + Float.toString(imageQuality) + "');");

        // Migrate Booleans
        putBooleanSetting(PrivateKey.BLUETOOTH, sharedPreferences.getBoolean("application.voice.bluetooth", true));
        // Boolean.toString stores each of these as 'true' or 'false'.
        putBooleanSetting(PrivateKey.NEW_MESSAGE, sharedPreferences.getBoolean("application.msg", true));
        putBooleanSetting(PrivateKey.MESSAGE_RESEND, sharedPreferences.getBoolean("key.app.MESSAGE_RESEND", true));
        putBooleanSetting(PrivateKey.VIBRATE_VOICE_ID, sharedPreferences.getBoolean("application.voice.vibrate", true));
        putBooleanSetting(PrivateKey.OFFLINE_BY_USER, sharedPreferences.getBoolean("key.app.OFFLINE_BY_USER", false));
        putBooleanSetting(PrivateKey.PREVENT_SCREENSHOT, sharedPreferences.getBoolean("key.app.PREVENT_SCREENSHOTS", true));
        putBooleanSetting(PrivateKey.VIBRATE_MESSAGING_ID, sharedPreferences.getBoolean("application.msg.vibrate", true));
        putBooleanSetting(PrivateKey.ARCHIVER_KEY_CHANGED, sharedPreferences.getBoolean("key.app.ARCHIVER_KEY_CHANGED", false));
        putBooleanSetting(PrivateKey.DEFAULT_IMAGE_QUALITY, sharedPreferences.getBoolean("key.app.USE_DEFAULT_IMAGE_QUALITY", false));
        putBooleanSetting(PrivateKey.CONTACTS_ALL_MINIMISED, sharedPreferences.getBoolean("key.app.CONTACT_ALL_MINIMISED", false));
        putBooleanSetting(PrivateKey.PUSH_NOTIFICATIONS_ENABLED, sharedPreferences.getBoolean("key.app.PUSH_NOTIFICATIONS_ENABLED", true));
        putBooleanSetting(PrivateKey.CONTACTS_FAVOURITES_MINIMISED, sharedPreferences.getBoolean("key.app.CONTACT_FAVOURITES_MINIMISED", false));
        putBooleanSetting(PrivateKey.ACTIVITY_LOGGING, sharedPreferences.getBoolean("key.app.LOGGING", true));

        // Migrate Resources
        putBooleanSetting(PrivateKey.STATUS_ICON, sharedPreferences.getBoolean("key.app.STATUS_ICON", MainApplication.getAppContext().getResources().getBoolean(R.bool.show_status_indicator_default)));
        putStringSetting(PrivateKey.USER_ABOUT, sharedPreferences.getString("key.user.ABOUT", MainApplication.getAppContext().getString(R.string.contact_status)));
        putStringSetting(PrivateKey.RINGTONE_ID, sharedPreferences.getString("application.voice.ringtone", new StringBuilder("android.resource://").append(MainApplication.getAppContext().getPackageName()).append(File.separator).append(R.raw.ringtone).toString()));
        putStringSetting(PrivateKey.MESSAGE_TONE_ID, sharedPreferences.getString("application.msg.ringtone", new StringBuilder("android.resource://").append(MainApplication.getAppContext().getPackageName()).append(File.separator).append(R.raw.notification).toString()));
    }

    /**
     * A null value leaves the setting with no row. Any other value, including one with quotes,
     * goes in as a bound argument.
     */
    public final void putStringSetting (final PrivateKey key, final String value) {
        if (value == null)
            return;
        // Values come from stored preferences and may contain quotes, so they are bound
        database.execSQL("INSERT INTO DB_SETTING (SETTING_NAME, SETTING_VALUE) VALUES (?, ?);",
                new Object[]{key.toString(), value});
    }

    /**
     * Both the key's string form and 'true' or 'false' are spliced directly into the SQL text.
     */
    public final void putBooleanSetting (final PrivateKey key, final boolean value) {
        database.execSQL("INSERT INTO DB_SETTING (SETTING_NAME, SETTING_VALUE) VALUES (" +
                "'" + key + "', '" + Boolean.toString(value) + "');");
    }

}
