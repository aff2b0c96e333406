package com.soltavia.csg4.services.call.metrics

import com.soltavia.csg4.services.call.CallImpl

/**
 * Builds the metric report of a finished call (see CallMetricReportFactoryDefinition).
 */
interface CsgCallMetricReportFactory {
    fun create(call: CallImpl, logSessionId: String): CsgCallMetricReport
}
