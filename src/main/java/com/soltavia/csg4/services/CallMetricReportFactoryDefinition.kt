/*
 * Chooses which call metric report factory Koin builds: the boolean resource
 * allow_log_sensitive_information selects the variant that keeps sensitive data, and any other
 * value selects the plain one.
 */
package com.soltavia.csg4.services

import android.content.Context
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.services.call.metrics.CsgCallMetricReportFactoryImpl
import com.soltavia.csg4.services.call.metrics.CsgCallMetricReportWithSensitiveDataFactoryImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CallMetricReportFactoryDefinition : (Scope, DefinitionParameters) -> Any {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        // Reads the flag through the Context held in the Koin scope, so a Context must be
        // registered before this definition runs; a missing boolean resource throws.
        return if (scope.get<Context>().resources.getBoolean(R.bool.allow_log_sensitive_information)) {
            CsgCallMetricReportWithSensitiveDataFactoryImpl()
        } else {
            CsgCallMetricReportFactoryImpl()
        }
    }
}
