package com.velmelor.familytrackingowner

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric, with the stand-ins of stubs/ outside its sandbox, so the tests and the https
 * handler share one server, and with the device key store the host lacks.
 */
class AppTestRunner(test: Class<*>) : RobolectricTestRunner(test) {
    init { stubs.AndroidKeyStoreStandIn.install() }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("stubs").build()
}
