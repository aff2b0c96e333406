/*
 * Lists the app-wide setting keys with their defaults as strings; CsgGlobalStorage uses each
 * constant's name as the preference key and returns defaultValue when nothing is stored. A key
 * with a null default and no stored value cannot be read through getBoolean, which would throw.
 */
package com.soltavia.csg4.storage

enum class GlobalKey(var defaultValue: String?) {

    API_URL(null),
    USERNAME(null),
    API_URL_TYPED_BY_USER(null),
    DB_INFO(null),
    USER_DEVICES(""),
    NOTIFICATION_CHANNEL_ID(null),
    LICENSE_EXPIRED(false.toString()),
    RATIONALE_DIALOG(true.toString()),
    ACCOUNTS_DIALOG(true.toString()),
    EULA_ACCEPTED(false.toString()),
    STARTING_APP(false.toString()),
    SIGNED_ANOTHER_DEVICE(false.toString()),
    IS_REGISTER_COMPLETE(false.toString()),
    ASK_BATTERY_OPTIMIZATION(true.toString()),
    SHOW_ROOT_DETECTION_DIALOG(true.toString()),
    GLOBAL_SETTINGS_MIGRATION_COMPLETE(false.toString()),
    PROFILE_PICTURES_MIGRATION_COMPLETE(true.toString()),
    KILLED_BY_KILLCODE(false.toString()),
    PRIVATE_SERVER_FIELD_VISIBLE(false.toString()),
    CRASH_REPORT_ENABLED_FOR_USER(true.toString()),
    PUSH_TOKEN(null)
}
