/*
 * Resolves CsgSendRequestFactory from the captured Koin scope on demand, acting as a zero-argument
 * function that returns the resolved instance typed as Any?.
 */
package com.soltavia.csg4.modules.messaging.presenters

import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class CsgSendRequestFactoryProvider(private val scope: Scope, private val qualifier: Qualifier?, private val function: ParametersDefinition?) : Lambda<Any?>(
    0
), Function0<Any?> {
    /**
     * Nullable qualifier and parameter definition are forwarded exactly as they were given.
     */
    override fun invoke(): Any? {
        return scope.get(CsgSendRequestFactory::class, qualifier, function)
    }
}
