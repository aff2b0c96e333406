package com.soltavia.csg4.services.call.metrics

import com.google.gson.Gson
import com.prireto.sc3.logging.Logger
import com.soltavia.csg4.log.CsgFileLogger
import com.soltavia.csg4.services.call.CallImpl
import com.soltavia.csg4.services.call.CsgCall
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Writes a finished call's metric report, as JSON, to the app's log of this session.
 */
class CsgCallMetricReportExporter : KoinComponent {
    private val factory: CsgCallMetricReportFactory by inject()
    private val fileLogger: CsgFileLogger by inject()

    fun export(call: CsgCall) {
        val report = factory.create(call as CallImpl, fileLogger.sessionId)
        Logger.logMessage(CsgCallMetricReport::class.java.simpleName, Gson().toJson(report))
    }
}
