package com.soltavia.csg4.services.app_details

/**
 * The app's build: version, package and flavour.
 */
interface CsgAppDetails {
    val version: String
    val packageName: String
    val flavorType: FlavorType
}
