/*
 * Holds a Koin scope, an optional qualifier and optional parameters, and resolves
 * CsgPermissionsService from that scope only when the function is invoked.
 */
package com.soltavia.csg4.modules.messaging.presenters

import com.soltavia.csg4.services.permission.CsgPermissionsService
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class CsgPermissionsServiceProvider(private val scope: Scope, private val qualifier: Qualifier?, private val function: ParametersDefinition?) : Lambda<Any?>(
    0
), Function0<Any?> {
    /**
     * The lookup is repeated on every invocation, with the same captured arguments.
     */
    override fun invoke(): Any? {
        return scope.get(CsgPermissionsService::class, qualifier, function)
    }
}
