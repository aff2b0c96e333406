/*
 * Maps a file name to a generic file category and its icon drawable by matching the end of the
 * name against each category's extensions, falling back to DEFAULT.
 */
package com.soltavia.csg4.services.attachment

import com.cellcrypt.voicecypherultra.R
import com.prireto.sc3.constants.FileConstant
import java.util.Locale

/**
 * Generic file types, each with its icon and the file extensions it covers.
 */
enum class CsgGenericFileType(val fileMimeTypeImage: Int, mimeTypeList: List<String>) {
    DOC(R.drawable.doc, listOf(".odt", ".ott", ".fodt", ".uot", ".docx", ".doc", ".dot", ".txt", ".rtf")),
    PDF(R.drawable.pdf, listOf(".pdf")),
    PPT(R.drawable.ppt, listOf(".odp", ".otp", ".uop", ".ppt", ".pptx", ".pot", ".potm", ".gslides")),
    XLS(R.drawable.xls, listOf(".ods", ".ots", ".uos", ".xlsx", ".xls", ".xlt", ".csv", ".gsheet")),
    AUDIO(R.drawable.ic_music, FileConstant.audioExtensions),
    ZIP(R.drawable.zip, listOf(
        ".7z",".xz",".gz",".gzip",".tar",".zip",".ar",".arj",".cab",".chm",".cpio",".dmg",".ext",".fat",
        ".gpt",".hfs",".ihex",".iso",".lzh",".lzma",".mbr",".nsis",".ntfs",".qcow2",".rar",".rpm",".udf",
        ".uefi",".vdi",".vhd",".vmdk",".wim",".xar",".z")),
    DEFAULT(R.drawable.file, listOf<String>());

    /**
     * Holds extension suffixes with leading dots, not MIME types, and fromFileName compares names
     * against them.
     */
    val fileMimeTypeList: List<String> = mimeTypeList

    companion object {
        fun fromFileName(fileName: String?): CsgGenericFileType {
            if (fileName != null) {
                // Enum declaration order decides ties, so the first type with a matching suffix
                // wins. The name is lowercased with Locale.US, so "Report.PDF" becomes
                // "report.pdf" and gives PDF. DEFAULT's empty list never matches, so a null name
                // or one with no match reaches DEFAULT through the fallback.
                return CsgGenericFileType.values().firstOrNull { type ->
                    type.fileMimeTypeList.any { mimeType ->
                        fileName.toLowerCase(Locale.US).endsWith(mimeType)
                    } } ?: DEFAULT
            }
            return DEFAULT
        }
    }
}
