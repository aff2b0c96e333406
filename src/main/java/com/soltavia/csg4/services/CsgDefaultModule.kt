package com.soltavia.csg4.services

import com.soltavia.csg4.services.network.CsgHttpClientHolder
import com.soltavia.csg4.storage.CsgGlobalStorage
import com.soltavia.csg4.storage.CsgPrivateStorage
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * The app's Koin definitions, started by MainApplication: each type the code injects, bound to the
 * class that implements it.
 */
val csgDefaultModule = module {
    // settings
    single { CsgGlobalStorage() }
    single { CsgPrivateStorage() }
    // transport
    single { CsgHttpClientHolder(androidContext()) }
}
