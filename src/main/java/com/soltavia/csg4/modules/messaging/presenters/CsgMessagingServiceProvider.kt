/*
 * Defers resolving CsgMessagingService from a Koin scope until invoke runs, passing through the
 * qualifier and parameter definition captured at construction.
 */
package com.soltavia.csg4.modules.messaging.presenters

import com.soltavia.csg4.services.messaging.CsgMessagingService
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class CsgMessagingServiceProvider(private val scope: Scope, private val qualifier: Qualifier?, private val function: ParametersDefinition?) : Lambda<Any?>(
    0
), Function0<Any?> {
    /**
     * Each invocation performs its own lookup in the scope.
     */
    override fun invoke(): Any? {
        return scope.get(CsgMessagingService::class, qualifier, function)
    }
}
