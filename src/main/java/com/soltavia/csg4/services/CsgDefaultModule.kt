package com.soltavia.csg4.services

import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgCommonStrings
import com.soltavia.csg4.CsgDispatchersImpl
import com.soltavia.csg4.services.app_details.CsgAppDetails
import com.soltavia.csg4.services.app_details.CsgAppDetailsImpl
import com.soltavia.csg4.services.connection.ConnectionControllerImpl
import com.soltavia.csg4.services.connection.CsgConnectionController
import com.soltavia.csg4.services.permission.CsgPermissionsService
import com.soltavia.csg4.services.permission.CsgPermissionsServiceImpl
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.services.user_details.UserDetailsImpl
import com.soltavia.csg4.utils.CsgStringProvider
import com.soltavia.csg4.utils.CsgStringProviderImpl
import org.koin.android.ext.koin.androidContext
import com.soltavia.csg4.services.network.CsgHttpClientHolder
import com.prireto.sc3.profile.UserCryptoDetails
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import com.soltavia.csg4.services.crypto.CsgCryptoService
import com.soltavia.csg4.services.random_generator.CsgRandomGeneratorImpl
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
    single<CsgConnectionController> { ConnectionControllerImpl() }
    single<CsgPermissionsService> { CsgPermissionsServiceImpl(androidContext()) }
    single<CsgUserDetails> { UserDetailsImpl() }
    single<CsgStringProvider> { CsgStringProviderImpl(androidContext()) }
    single { CsgCommonStrings(androidContext()) }
    single<CsgAppDetails> { CsgAppDetailsImpl() }

    // settings
    single { CsgGlobalStorage() }
    single { CsgPrivateStorage() }

    // storage

    // crypto
    single { CsgRandomGeneratorImpl(androidContext()) }
    single<CsgCryptoService> { CryptoServiceImpl() }
    single { UserCryptoDetails() }

    // transport
    single { CsgHttpClientHolder(androidContext()) }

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
