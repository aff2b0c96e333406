package com.soltavia.csg4.services

import org.koin.core.KoinComponent

/**
 * The app's services in one place, each looked up in Koin (csgDefaultModule). Kotlin reads
 * `CsgProvider.x`, Java `CsgProvider.INSTANCE.getX()`.
 */
object CsgProvider : KoinComponent {
}
