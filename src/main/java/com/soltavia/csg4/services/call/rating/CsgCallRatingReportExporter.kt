package com.soltavia.csg4.services.call.rating

import com.google.gson.Gson
import com.prireto.sc3.logging.Logger
import com.soltavia.csg4.log.CsgFileLogger
import com.soltavia.csg4.services.call.CsgCall
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Writes the user's rating of a call, as JSON, to the app's log of this session.
 */
class CsgCallRatingReportExporter : KoinComponent {
    private val fileLogger: CsgFileLogger by inject()

    fun export(call: CsgCall, info: CsgCallRatingInfo) {
        val report = CsgCallRatingReport(fileLogger.sessionId, info.rating.stars, info.issue?.code, info.comment)
        Logger.logMessage(CsgCallRatingReport::class.java.simpleName, Gson().toJson(report))
    }
}
