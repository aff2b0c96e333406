package com.soltavia.csg4.services

import org.koin.core.KoinComponent

/**
 * The app's services in one place, each looked up in Koin (csgDefaultModule). Kotlin reads
 * `CsgProvider.x`, Java `CsgProvider.INSTANCE.getX()`.
 */
object CsgProvider : KoinComponent {
    // core

    // storage

    // crypto

    // transport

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
