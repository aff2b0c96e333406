/*
 * Wraps a Koin lookup of CsgCallService in a no-argument function object, so resolution happens
 * only when invoke is called.
 */
package com.soltavia.csg4.modules.messaging.presenters

import com.soltavia.csg4.services.call.CsgCallService
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class CsgCallServiceProvider(private val scope: Scope, private val qualifier: Qualifier?, private val function: ParametersDefinition?) : Lambda<Any?>(
    0
), Function0<Any?> {
    /**
     * Each call repeats the scope lookup with the stored qualifier and parameter definition,
     * passing nulls through unchanged.
     */
    override fun invoke(): Any? {
        return scope.get(CsgCallService::class, qualifier, function)
    }
}
