/*
 * Returns constant app details: version, package name and the LEGACY flavor.
 */
package com.soltavia.csg4.services.app_details

open class CsgAppDetailsImpl : CsgAppDetails {

    override val version: String
        get() = "3.139.3"
    override val packageName: String
        get() = "com.cellcrypt.voicecypherultra"
    override val flavorType: FlavorType
        get() = FlavorType.LEGACY
}
