package com.soltavia.csg4.services.backup

import android.net.Uri
import com.soltavia.csg4.utils.CsgFileUtils

/** Tells the backup files that the app can import: the export writes them as "<name>.scm". */
class CsgBackupManager {

    fun isValidBackup(uri: Uri?): Boolean = uri != null && CsgFileUtils.getFileName(uri).endsWith(".scm")
}
