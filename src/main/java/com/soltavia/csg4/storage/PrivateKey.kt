/*
 * Lists per-user setting keys with their defaults, all kept as strings: booleans as "true" or
 * "false", numbers through toString and options through their names. A null default means there is
 * no value until one is stored, while an empty string gives an empty value.
 */
package com.soltavia.csg4.storage

import com.soltavia.csg4.modules.settings.preferences.automatic_download.CsgAutoDownloadOption
import com.soltavia.csg4.services.applock.CsgPinLockTimeoutOptions

/**
 * defaultValue is a var, so a change to one key's default lasts for the rest of the process and
 * every reader of that key sees it.
 */
enum class PrivateKey(var defaultValue: String?) {

    ENTROPY(""),
    USER_UID(""),
    USER_DID(""),
    ALIAS_LIST(""),
    USER_EMAIL(""),
    USER_FIRST_NAME(""),
    USER_LAST_NAME(""),
    USER_OUTGOING_ID(""),
    API_VERSION(null),
    PUSH_TOKEN(null),
    USER_AVATAR_URI(null),
    USER_AVATAR_PATH(""),
    USER_AVATAR_AUTH(null),
    USER_SIGNALLING_TOKEN(""),
    USER_AVATAR_MIME_TYPE(null),
    USER_AVATAR_KEY_MATERIAL(null),
    ARCHIVER_CONTACT_UID(null),
    ARCHIVER_CONTACT_ALIAS(null),
    ARCHIVER_CONTACT_FINGERPRINT(null),
    SUPPORT_CONTACT_UID(null),
    /**
     * 1.0f.toString() gives "1.0", so this default has to be parsed as a float.
     */
    IMAGE_QUALITY(1.0f.toString()),
    BLUETOOTH(true.toString()),
    NEW_MESSAGE(true.toString()),
    MESSAGE_RESEND(true.toString()),
    VIBRATE_VOICE_ID(true.toString()),
    OFFLINE_BY_USER(false.toString()),
    PREVENT_SCREENSHOT(false.toString()),
    VIBRATE_MESSAGING_ID(true.toString()),
    ARCHIVER_KEY_CHANGED(false.toString()),
    DEFAULT_IMAGE_QUALITY(false.toString()),
    CONTACTS_ALL_MINIMISED(false.toString()),
    PUSH_NOTIFICATIONS_ENABLED(true.toString()),
    CONTACTS_FAVOURITES_MINIMISED(false.toString()),
    /**
     * This default and those of STATUS_ICON, RINGTONE_ID and MESSAGE_TONE_ID come from
     * PrivateKeyDefaultValue and are read once, when the enum class is initialized.
     */
    USER_ABOUT(PrivateKeyDefaultValue.contactStatus),
    ACTIVITY_LOGGING(true.toString()),
    STATUS_ICON(PrivateKeyDefaultValue.showStatusIndicator),
    RINGTONE_ID(PrivateKeyDefaultValue.ringtoneUri),
    MESSAGE_TONE_ID(PrivateKeyDefaultValue.notificationUri),
    ENFORCED_FEATURES(0.toString()),
    PIN_LOCK_CODE(null),
    PIN_LOCK_ATTEMPTS(0.toString()),
    /**
     * Stored as the text of the option's time value, not the option name as with the AUTO_DOWNLOAD
     * keys.
     */
    PIN_LOCK_TIMEOUT(CsgPinLockTimeoutOptions.FIVE_SECONDS.time.toString()),
    PIN_LOCK_SALT(null),
    PIN_LOCK_CALL(true.toString()),
    PIN_CODE_SIZE(4.toString()),
    PIN_LOCK_KILL(false.toString()),
    PIN_LOCK_KILL_CODE(null),
    SWITCH_URL(null),
    VAULT_URL(null),
    ERROR_REPORTING_DIALOG_DISPLAYED(false.toString()),
    ERROR_REPORTING_ENABLED(true.toString()),
    VOICE_NOTE_PREVIEW(false.toString()),
    BIOMETRIC_ENBALED(true.toString()),
    /**
     * Null here; CsgPrivateStorageDefaultValues supplies the defaults for this key and
     * CALL_RATING_ENABLED from boolean resources.
     */
    CALL_STATS_ENABLED(null),
    CALL_RATING_ENABLED(null),
    CALL_RATING_SETTING_ACKNOWLEDGE_DISPLAYED(false.toString()),
    /**
     * Voice notes default to ALWAYS, while images, video, audio and files default to WIFI.
     */
    AUTO_DOWNLOAD_VN(CsgAutoDownloadOption.ALWAYS.getOptionName()),
    AUTO_DOWNLOAD_IMAGE(CsgAutoDownloadOption.WIFI.getOptionName()),
    AUTO_DOWNLOAD_VIDEO(CsgAutoDownloadOption.WIFI.getOptionName()),
    AUTO_DOWNLOAD_AUDIO(CsgAutoDownloadOption.WIFI.getOptionName()),
    AUTO_DOWNLOAD_FILE(CsgAutoDownloadOption.WIFI.getOptionName()),
    CA_CHAIN_FILENAME(""),
    SIP_CERT(null),
    PRIV_KEY(null),
    SIP_PASSWORD(""),
    SIP_ADDRESS(""),
    CA_CHAIN(""),
    P12_FILE_CONTENT(null),
    P12_FILE_NAME(null),
    P12_FILE_PASSWORD(null),
    TURN_ENABLED(false.toString()),
    DEFAULT_TURN(null),
    TURN(null),
    /**
     * 0L.toString() gives "0", the same text as an Int zero, so it can be parsed as a Long.
     */
    NEXT_CRL_DOWNLOAD(0L.toString()),
    CRL_1_URL(""),
    CRL_1_CONTENT(""),
    CRL_1_STATUS(0.toString()),
    CRL_2_URL(""),
    CRL_2_CONTENT(""),
    CRL_2_STATUS(0.toString()),
    CRL_REFRESH(1.toString()),
    CRL_UPDATE_BEHAVIOR(0.toString()),
    OCSP_URL(null),
    OCSP_PORT(null),
    OCSP_CA(null),
    OCSP_CA_FILENAME(null),
    OCSP_CERT(null),
    OCSP_CERT_FILENAME(null),
    OCSP_ALLOW_TLS_WHEN_UNAVAILABLE(false.toString()),
    STUN_SERVERS(null),
    DEFAULT_STUN_SERVERS(null),
    TLS_SELECTED_CIPHERS(null),
    VERIFICATION_OPTION("DISABLED"),
    INACTIVE_CALL_TIMEOUT(""),
    SIP_RE_REGISTER_TIME(""),
    SRTP_KEEP_ALIVE(""),
    PIN_LOCK_ENFORCED(false.toString()),
    BLOCK_CONNECTION_VPN(false.toString())

}
