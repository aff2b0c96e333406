package com.soltavia.csg4.utils

import android.text.TextUtils

object CsgValidationUtils {

    /**
     * Used to validate server url. Adds the necessary `https` protocol at the beginning, if needed and ends with "/".
     *
     * @param url Url to be checked
     * @return the verified URL
     * @throws RuntimeException if the url is empty
     */
    fun getValidUrl(url: String): String {
        if (url.isEmpty()) {
            throw RuntimeException("Cannot get valid URL for a empty URL.")
        }
        return getValidUrlOrDefault(url, "")
    }

    /**
     * Used to validate server url. Adds the necessary `https` protocol at the beginning, if needed and ends with "/".
     *
     * @param url     URL to be checked, can be empty
     * @param default Default URL to be used in case of empty `url`
     * @return the verified URL
     */
    fun getValidUrlOrDefault(url: String, default: String): String {
        var validUrl = if (!TextUtils.isEmpty(url)) url.trim() else default.trim()
        // Add https protocol if needed.
        if (!validUrl.startsWith("http://") && !validUrl.startsWith("https://")) {
            validUrl = "https://$validUrl"
        }
        // Add ending '/'
        if (!validUrl.endsWith("/")) {
            validUrl = "$validUrl/"
        }
        return validUrl
    }
}
