/*
 * Packages a deferred Koin lookup of CsgSystemProperties as a no-argument function, keeping the
 * scope, qualifier and parameters until invoke is called.
 */
package com.soltavia.csg4.modules.messaging.presenters

import com.soltavia.csg4.utils.CsgSystemProperties
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class CsgSystemPropertiesProvider(private val scope: Scope, private val qualifier: Qualifier?, private val function: ParametersDefinition?) : Lambda<Any?>(
    0
), Function0<Any?> {
    /**
     * Each call asks the scope again, with the stored arguments.
     */
    override fun invoke(): Any? {
        return scope.get(CsgSystemProperties::class, qualifier, function)
    }
}
