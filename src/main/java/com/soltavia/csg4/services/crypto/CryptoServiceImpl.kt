package com.soltavia.csg4.services.crypto

import com.prireto.sc3.attachments.CryptoWorker
import com.prireto.sc3.crypto.CryptoCore
import com.prireto.sc3.crypto.enums.CoreKeyOptionsEnum
import com.prireto.sc3.crypto.sCore
import com.soltavia.csg4.services.CsgProvider
import java.io.ByteArrayInputStream
import java.io.FileOutputStream
import java.io.InputStream

/**
 * The crypto service over the sCore engine: the account's key pair, key identities, and the
 * password-protected stream encryption that backups use.
 */
class CryptoServiceImpl : CsgCryptoService {

    /** The engine, started the first time it is handed out. */
    val cryptoCore: CryptoCore by lazy { sCore().apply { ensureInitialized() } }

    /** A fresh key pair for the account (sign-up). */
    fun generateKeys() = CsgProvider.userCryptoDetails.loadCryptoDetails()

    /** The account's stored key pair, or a fresh one when the database holds none (sign-in). */
    fun getUserKeys() = CsgProvider.userCryptoDetails.loadFromDatabase()

    /** A key's identity as text, the form key exchanges show. */
    fun encodeKey(key: ByteArray) = String(cryptoCore.getIdentity(key).data)

    /** The identity's 8 bytes, whose hex is the identity's own 16 digits. */
    override fun computeFingerprint(publicKey: ByteArray): ByteArray =
        encodeKey(publicKey).substring(0, 16).chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /**
     * Encrypts [input] through a file session into [output], then appends the session's key
     * wrapped under [password].
     */
    override fun encrypt(input: InputStream, output: FileOutputStream, password: String) {
        val listener = EncryptedStreamListener(output, EncryptedStreamListener.StreamKey())
        CryptoWorker(cryptoCore).encryptStream(input, listener)
        output.write(cryptoCore.deriveKey(listener.streamKey.key, password.toByteArray(), CoreKeyOptionsEnum.SCORE_TYPE_PW_ENC).data)
    }

    override fun decrypt(input: InputStream, password: String): ByteArray {
        val bytes = input.readBytes()
        val end = maxOf(0, bytes.size - WRAPPED_KEY_SIZE)
        val key = cryptoCore.deriveKey(bytes.copyOfRange(end, bytes.size), password.toByteArray(), CoreKeyOptionsEnum.SCORE_TYPE_PW_DEC).data
        return CryptoWorker(cryptoCore).decryptToBytes(ByteArrayInputStream(bytes, 0, end), key)
    }

    private companion object {
        /** A 112-byte file key and the wrap's 8-byte tag. */
        const val WRAPPED_KEY_SIZE = 120
    }
}
