package com.soltavia.csg4

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric's runner with each test in a sandbox (class loader) of its own, as each start of the
 * app on a device is a process of its own: the app's objects (GlobalStorage, PrivateStorage,
 * CsgProvider, ...) keep what the first Koin of their process gave them.
 */
class AppProcessRunner(test: Class<*>) : RobolectricTestRunner(test) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass("process.of." + method.declaringClass.name + "." + method.name).build()
}
