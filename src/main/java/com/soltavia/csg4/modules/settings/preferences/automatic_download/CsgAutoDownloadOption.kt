package com.soltavia.csg4.modules.settings.preferences.automatic_download

/**
 * When an incoming attachment is downloaded without a tap; the stored setting is the option's name.
 */
enum class CsgAutoDownloadOption {
    ALWAYS,
    WIFI,
    NEVER;

    fun getOptionName(): String = name
}
