/*
 * Builds the metric report of a finished call, leaving alias, peer and address null; the open
 * class lets a subclass fill those in by copying the result.
 */
package com.soltavia.csg4.services.call.metrics

import com.soltavia.csg4.services.call.CallImpl
import com.soltavia.csg4.utils.CsgSystemUtils

/**
 * The report without what names the user, the peer or their addresses.
 */
open class CsgCallMetricReportFactoryImpl : CsgCallMetricReportFactory {
    /**
     * Duration is disconnectedTimestamp minus callStartTime, or 0 for a call that never started; a
     * start of 1000 and a disconnect at 4000 give 3000.
     */
    override fun create(call: CallImpl, logSessionId: String) = CsgCallMetricReport(
        logSessionId = logSessionId,
        alias = null,
        peer = null,
        type = if (call.isIncomingCall) 1 else 0,
        version = CsgSystemUtils.getAppVersion(),
        callId = call.callId,
        address = null,
        timestamp = call.callStartTime,
        duration = if (call.callStartTime > 0) call.disconnectedTimestamp - call.callStartTime else 0,
        status = call.disconnectCause.code,
        data = call.metrics.toList()
    )
}
