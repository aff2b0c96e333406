/*
 * Holds shared image MIME types, audio extensions, and a pattern for numbered duplicate names.
 */
package com.prireto.sc3.constants

import java.util.regex.Pattern

object FileConstant {
    val imageMimeTypes = arrayOf("image/jpeg", "image/png", "image/bmp", "image/gif", "image/tiff")

    val audioExtensions = listOf(".wav",".m4a",".mp3",".ogg",".wma",".opus",".m4p",".au",".mmf",".flac")

    /**
     * Matches "photo(2)", with group 1 "photo" and group 2 "2".
     */
    val duplicateNamePattern: Pattern = Pattern.compile("^(.+)(?:\\((\\d+)\\))$")
}
