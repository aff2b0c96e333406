package com.prireto.sc3.logging

import com.soltavia.csg4.log.CsgFileLogger
import com.prireto.sc3.logging.records.Recordable
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Entries are always written to logFileWriter: isEnabled is read but never consulted, and it
 * always returns false.
 */
object Logger : KoinComponent {

    val isEnabled: Boolean
        get() = false

    @JvmStatic
    fun logMessage(tag: String?, message: String)
    {
        val msg = "[$tag] $message"
        isEnabled // result is not used, the entry is always written
        logFileWriter.write(msg)
    }

    @JvmStatic
    fun logRecordable(recordable: Recordable)
    {
        val msg = recordable.toString()
        isEnabled // result is not used, the entry is always written
        logFileWriter.write(msg)
    }

    @JvmStatic
    fun logException(tag: String?, exception: Exception)
    {
        // A null tag is written as "[null]", and an exception without a message is written as
        // "null".
        val msg = "[$tag] ${exception.message}"
        isEnabled // result is not used, the entry is always written
        logFileWriter.write(msg)
    }

    @JvmStatic
    fun logMessageWithException(tag: String?, message: String, exception: Exception)
    {
        val msg = "[$tag] $message - ${exception.message}"
        isEnabled // result is not used, the entry is always written
        logFileWriter.write(msg)
    }

    /**
     * Koin resolves this lazily, so the first write needs a CsgFileLogger binding in Koin.
     */
    private val logFileWriter: CsgFileLogger by inject()
}
