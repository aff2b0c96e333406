package com.soltavia.csg4.services

import com.soltavia.csg4.services.connection.CsgConnectionController
import com.soltavia.csg4.services.permission.CsgPermissionsService
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.api.CsgBasicUrlProvider
import com.soltavia.csg4.services.network.CsgHttpClientHolder
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.prireto.sc3.profile.UserCryptoDetails
import com.soltavia.csg4.services.crypto.CsgCryptoService
import com.soltavia.csg4.services.random_generator.CsgRandomGeneratorImpl
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The app's services in one place, each looked up in Koin (csgDefaultModule). Kotlin reads
 * `CsgProvider.x`, Java `CsgProvider.INSTANCE.getX()`.
 */
object CsgProvider : KoinComponent {
    // core
    val connectionController: CsgConnectionController by inject()
    val permissionsService: CsgPermissionsService by inject()
    val userDetails: CsgUserDetails by inject()

    // storage

    // crypto
    val randomGenerator: CsgRandomGeneratorImpl by inject()
    val cryptoService: CsgCryptoService by inject()
    val userCryptoDetails: UserCryptoDetails by inject()

    // transport
    /** The endpoints of the active server (GlobalKey.API_URL), built at each read. */
    val urlProvider: CsgBasicUrlProvider
        get() = CsgBasicUrlProvider(GlobalStorage.getString(GlobalKey.API_URL))
    val httpClientHolder: CsgHttpClientHolder by inject()
    /** Signed requests carry the signalling token once registration is complete. */
    val userRegistered: Boolean
        get() = GlobalStorage.getBoolean(GlobalKey.IS_REGISTER_COMPLETE)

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
