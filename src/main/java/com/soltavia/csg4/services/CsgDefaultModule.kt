package com.soltavia.csg4.services

import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgDispatchersImpl
import com.soltavia.csg4.services.network.CsgHttpClientHolder
import com.soltavia.csg4.storage.CsgGlobalStorage
import com.soltavia.csg4.storage.CsgPrivateStorage
import org.koin.dsl.module

/**
 * The app's Koin definitions, started by MainApplication: each type the code injects, bound to the
 * class that implements it.
 */
val csgDefaultModule = module {
    // core
    single<CsgDispatchers> { CsgDispatchersImpl() }

    // settings
    single { CsgGlobalStorage() }
    single { CsgPrivateStorage() }

    // storage

    // crypto

    // transport
    single { CsgHttpClientHolder() }

    // account (start, sign-in, sign-up, reset)

    // pin lock and settings

    // home and lists

    // messaging

    // attachments and media

    // contacts and groups

    // incoming messages, sync and push

    // calls

    // backup
}
