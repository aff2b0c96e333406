package com.soltavia.csg4.log

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * The app's log: one file per run of the app (a log session), under files/logs, named by the
 * session's id; each entry is a line with its time.
 */
class CsgFileLogger(context: Context) {

    val sessionId: String = UUID.randomUUID().toString()

    val file = File(File(context.filesDir, "logs").apply { mkdirs() }, "$sessionId.log")

    @Synchronized
    fun write(message: String) {
        file.appendText(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date()) + " " + message + "\n")
    }
}
