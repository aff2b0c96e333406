/*
 * Builds a token from 256 random bytes. It needs the provider's generator to be
 * CsgRandomGeneratorImpl, or the cast throws ClassCastException.
 */
package com.soltavia.csg4.api.base

import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.random_generator.CsgRandomGeneratorImpl
import com.prireto.sc3.utils.Utils

object CsgNetworkUtils {
    /**
     * Returns random bytes from [CsgRandomGeneratorImpl], encoded in Base64.
     */
    @JvmStatic
    fun generateRandomToken(): String {
        val randomBytes: ByteArray = (CsgProvider.randomGenerator as CsgRandomGeneratorImpl).generateBytes(256)
        return Utils.base64Encode(randomBytes)
    }
}
