package com.soltavia.csg4.services.crypto

import java.io.FileOutputStream
import java.io.InputStream

/** The app's crypto service as its callers see it. */
interface CsgCryptoService {
    /** Encrypts [input] into [output] under [password]. */
    fun encrypt(input: InputStream, output: FileOutputStream, password: String)

    /** The clear bytes of what [encrypt] wrote; a wrong password throws. */
    fun decrypt(input: InputStream, password: String): ByteArray

    /** The bytes that identify a public key to the user. */
    fun computeFingerprint(publicKey: ByteArray): ByteArray
}
