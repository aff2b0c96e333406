/*
 * Wraps a native crypto library, loaded when the companion initialises, behind the CryptoCore
 * interface: key generation and derivation, one-shot sign-and-encrypt and decrypt-and-verify, and
 * numbered sessions. Most calls follow one pattern. They size a Kotlin buffer, pass its capacity
 * in a one-element IntArray that the native call may overwrite with the byte count written, treat
 * any return above zero as an error code mapped through CoreReturnEnum, and copy out only the
 * written prefix. Seeds come from the CsgProvider random generator, buffered in entropyQueue in
 * 256-byte chunks by takeEntropy. Sessions are created by createSession, addressed by the int id
 * it returns, and released with freeSession; several methods are @Synchronized on the instance.
 */
package com.prireto.sc3.crypto

import android.util.Base64
import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.random_generator.CsgRandomGeneratorImpl
import com.prireto.sc3.MainApplication
import com.prireto.sc3.crypto.enums.CoreKeyOptionsEnum
import com.prireto.sc3.crypto.enums.CoreReturnEnum
import com.prireto.sc3.crypto.enums.CoreSessionOptionsEnum
import com.prireto.sc3.crypto.exceptions.CryptoCoreException
import com.prireto.sc3.crypto.struct.CryptoKeyStruct
import com.prireto.sc3.crypto.struct.CryptoMessageStruct
import com.prireto.sc3.crypto.struct.CryptoSessionStruct
import com.prireto.sc3.logging.Logger
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

/**
 * Every native entry point lives in the companion, so all sCore instances call the same loaded
 * library; the only per-instance state is the entropy queue.
 */
class sCore : CryptoCore {
    @JvmField
    val entropyQueue: BlockingQueue<ByteArray> = LinkedBlockingQueue<ByteArray>()

    companion object {
        // A companion initializer runs when the class is first loaded, so the library is in place
        // before any external function below can be called.
        init {
            // Loads the native "sc3_score" library
            ViewGroupUtilsApi14.a(MainApplication.appContext, "sc3_score")
        }

        // Each Int-returning external reports status as an int; the wrappers below treat zero and
        // negative values as success and anything above zero as a CoreReturnEnum error.
        @JvmStatic
        external fun doInitEngine(configPath: String): Int

        @JvmStatic
        external fun doTerminateEngine(): Int

        @JvmStatic
        external fun doSeedPrng(seedBuffer: ByteArray, seedBufferLength: Int): Int

        // The IntArray length parameters here and below carry a capacity in and can carry the
        // written byte count back out.
        @JvmStatic
        external fun doExportPRNG(seedBuffer: ByteArray, seedBufferLength: IntArray): Int

        @JvmStatic
        external fun doImportPRNG(seedBuffer: ByteArray, seedBufferLength: Int): Int

        // Writes into the first and third buffers using their paired IntArray lengths; callers use
        // it both for key pairs and, in deriveKey, with caller data in the first slot.
        @JvmStatic
        external fun doKeyGen(
            privateRecipientBuffer: ByteArray,
            privateRecipientBufferLength: IntArray,
            publicRecipientBuffer: ByteArray,
            publicRecipientBufferLength: IntArray,
            seedBuffer: ByteArray,
            seedBufferLength: Int,
            options: Int
        ): Int

        @JvmStatic
        external fun doGetVersion(): String

        @JvmStatic
        external fun doECSignEncrypt(
            cypherBuffer: ByteArray,
            cypherBufferLength: IntArray,
            transactionBuffer: ByteArray,
            transactionBufferLength: Int,
            publicRecipientBuffer: ByteArray,
            publicRecipientBufferLength: Int,
            privateSenderBuffer: ByteArray,
            privateSenderBufferLength: Int,
            seedBuffer: ByteArray,
            seedBufferLength: Int
        ): Int

        @JvmStatic
        external fun doECDecryptVerify(
            transactionBuffer: ByteArray,
            transactionBufferLength: IntArray,
            cypherBuffer: ByteArray,
            cypherBufferLength: Int,
            publicRecipientBuffer: ByteArray,
            publicRecipientBufferLength: Int,
            privateSenderBuffer: ByteArray,
            privateSenderBufferLength: Int
        ): Int

        // On success the new session id is written into ssid[0].
        @JvmStatic
        external fun doSessionNew(
            ssid: IntArray,
            ecipf: ByteArray,
            ecipf_len: Int,
            hsf: ByteArray,
            hsf_len: Int,
            bsc: ByteArray,
            bsc_len: Int,
            flags: Int,
            sessionFlags: Int
        ): Int

        @JvmStatic
        external fun doSessionKxPut(ssid: Int, keyExchangeBuffer: ByteArray, keyExchangeBufferLength: Int): Int

        @JvmStatic
        external fun doSessionKxGet(ssid: Int, hiscrypt: ByteArray, hiscryptLength: IntArray): Int

        @JvmStatic
        external fun doSessionIsSecured(ssid: Int, ecipf: ByteArray, ecipfLength: IntArray, flags: ByteArray): Int

        @JvmStatic
        external fun doSessionEncrypt(
            ssid: Int,
            plaintext: ByteArray,
            plaintextLength: IntArray,
            flags: Int,
            ciphertext: ByteArray,
            ciphertextLength: IntArray
        ): Int

        @JvmStatic
        external fun doSessionDecrypt(
            ssid: Int,
            ciphertext: ByteArray,
            ciphertextLength: IntArray,
            flags: Int,
            plaintext: ByteArray,
            plaintextLength: IntArray
        ): Int

        @JvmStatic
        external fun doSessionKeyExport(ssid: Int, passhrase: ByteArray, passhrase_len: IntArray, flags: Int): Int

        @JvmStatic
        external fun doSessionKeyImport(ssid: Int, passphrase: ByteArray, passphraseLength: Int, keyId: Int): Int

        @JvmStatic
        external fun doSessionSign(ssid: Int, signature: ByteArray, signature_len: IntArray, flags: Int): Int

        @JvmStatic
        external fun doSessionVerify(ssid: Int, signature: ByteArray, signature_len: Int, flags: Int): Int

        // Returns no status, so freeing cannot report an error.
        @JvmStatic
        external fun doSessionFree(ssid: Int)

        @JvmStatic
        external fun doGetIdent(identcrypt: ByteArray, identcrypt_len: Int, identhash: ByteArray, identhash_len: Int): Int
    }

    /**
     * Passes data as doKeyGen's first buffer at its full size, a 120-byte output as the second,
     * token as the seed and options.value() as flags. On success it returns the written prefix of
     * output together with a fresh copy of token, so the struct shares neither array with the
     * native buffers or the caller. For example, if the native call sets outputLength[0] to 64,
     * outputBytes is 64 bytes long.
     */
    @Throws(CryptoCoreException::class)
    override fun deriveKey(data: ByteArray, token: ByteArray, options: CoreKeyOptionsEnum): CryptoKeyStruct {
        val output = ByteArray(120)
        val inputLength = IntArray(1)
        val outputLength = IntArray(1)
        val tokenLength = token.size
        inputLength[0] = data.size
        outputLength[0] = output.size
        val result = doKeyGen(data, inputLength, output, outputLength, token, tokenLength, options.value())

        // Only values above zero fail; zero and negative codes still reach the struct through
        // toEnum.
        if (result > 0)
            throw CryptoCoreException(CoreReturnEnum.toEnum(result))
        else {
            val outputBytes = ByteArray(outputLength[0])
            val tokenBytes = ByteArray(tokenLength)
            System.arraycopy(output, 0, outputBytes, 0, outputLength[0])
            System.arraycopy(token, 0, tokenBytes, 0, tokenLength)

            return CryptoKeyStruct(outputBytes, tokenBytes, CoreReturnEnum.toEnum(result))
        }
    }

    /**
     * Offers 4096 bytes to each half with flags 0 and a seed taken from the entropy queue, then
     * trims each half to the length the native call reported. The struct receives the public half
     * first and the private half second, the reverse of doKeyGen's argument order.
     */
    @Throws(CryptoCoreException::class)
    override fun generateKey(): CryptoKeyStruct {
        val privateKey = ByteArray(4096)
        val privateKeyLength = IntArray(1)
        val publicKey = ByteArray(4096)
        val publicKeyLength = IntArray(1)

        privateKeyLength[0] = privateKey.size
        publicKeyLength[0] = publicKey.size

        val seed = takeEntropy()

        val result = doKeyGen(privateKey, privateKeyLength, publicKey, publicKeyLength, seed, seed.size, 0)

        if (result > 0)
            throw CryptoCoreException(CoreReturnEnum.toEnum(result))
        else {
            val privateKeyTrimmed = ByteArray(privateKeyLength[0])
            val publicKeyTrimmed = ByteArray(publicKeyLength[0])
            System.arraycopy(privateKey, 0, privateKeyTrimmed, 0, privateKeyLength[0])
            System.arraycopy(publicKey, 0, publicKeyTrimmed, 0, publicKeyLength[0])

            return CryptoKeyStruct(publicKeyTrimmed, privateKeyTrimmed, CoreReturnEnum.toEnum(result))
        }
    }

    /**
     * Generates a single key with flags 0x00000002, offering 112 bytes in the second output slot
     * and 1 byte in the first. Only the second buffer is read afterwards.
     */
    @Throws(CryptoCoreException::class)
    override fun generateKeyWithRetry(): CryptoKeyStruct {
        var privateKey = ByteArray(112)
        var publicKey = ByteArray(1)

        var publicKeyLength = IntArray(1)
        var privateKeyLength = IntArray(1)
        val entropy = takeEntropy()

        privateKeyLength[0] = privateKey.size
        publicKeyLength[0] = publicKey.size

        // The 1-byte array fills doKeyGen's first output slot and the 112-byte array its second.
        var result =
            doKeyGen(publicKey, publicKeyLength, privateKey, privateKeyLength, entropy, entropy.size, 0x00000002)

        // Retries exactly once, and only for SCORE_ERROR_PRNG; result is overwritten, so any code
        // from the second attempt, including another PRNG error, goes to the check below.
        if (result == CoreReturnEnum.SCORE_ERROR_PRNG.value) {
            // Retry once with fresh entropy taken directly from the random generator
            privateKey = ByteArray(112)
            publicKey = ByteArray(1)
            publicKeyLength = IntArray(1)
            privateKeyLength = IntArray(1)
            // Bypasses entropyQueue and asks the generator for 256 new bytes, so the retry never
            // reuses a queued chunk.
            val freshEntropy =
                (CsgProvider.randomGenerator as CsgRandomGeneratorImpl).generateBytes(256)

            privateKeyLength[0] = privateKey.size
            publicKeyLength[0] = publicKey.size

            result = doKeyGen(
                publicKey,
                publicKeyLength,
                privateKey,
                privateKeyLength,
                freshEntropy,
                freshEntropy.size,
                0x00000002
            )
        }

        if (result > 0)
            throw CryptoCoreException(CoreReturnEnum.toEnum(result))
        else {
            // A file key has no public half: the written key is handed in both fields.
            val keyTrimmed = privateKey.copyOf(privateKeyLength[0])
            // Both fields hold the same array, so a change made through one field is seen through
            // the other.
            return CryptoKeyStruct(keyTrimmed, keyTrimmed, CoreReturnEnum.toEnum(result))
        }
    }

    /** Starts the native engine; once started, a further start answers SCORE_ERROR_INITIALISED. */
    @Throws(CryptoCoreException::class)
    fun ensureInitialized() {
        // The app's files directory is the configuration path handed to the engine.
        val result = doInitEngine(MainApplication.appContext.filesDir.path)
        // SCORE_ERROR_INITIALISED is let through, so calling this again after a successful start
        // returns normally.
        if (result > 0 && result != CoreReturnEnum.SCORE_ERROR_INITIALISED.value)
            throw CryptoCoreException(CoreReturnEnum.toEnum(result))
    }

    override fun getVersion(): String {
        return doGetVersion()
    }

    /**
     * Draws 1024 seed bytes and feeds them to the engine in 32-byte slices. from and to advance
     * together, giving 0..32, 32..64 and so on up to 992..1024, which is 32 calls; the loop ends
     * when from reaches 1024.
     */
    override fun reseedPrng() {
        val randomData =
            (CsgProvider.randomGenerator as CsgRandomGeneratorImpl).generateSeed(1024)

        var from = 0
        var to = 32

        while (from < 1024) {
            doSeedPrng(randomData.copyOfRange(from, to), 32)
            from += 32
            to += 32
        }
    }

    /**
     * Returns one seed chunk, refilling the queue first when it holds 100 or fewer. A refill takes
     * whatever the generator's entropy stream has collected, resets the stream and asks for
     * 1,000,000 more bytes. Any exception, including an interrupt during take, is logged and
     * answered with 256 freshly generated bytes instead.
     */
    fun takeEntropy(): ByteArray {
        try {
            if (entropyQueue.size <= 100) {
                val random = CsgProvider.randomGenerator as CsgRandomGeneratorImpl

                // The bytes are read before the reset, so each collected batch is queued only
                // once.
                var data = random.entropyStream.toByteArray()
                random.entropyStream.reset()
                random.collectEntropy(1000000)

                // A short batch is replaced, not extended. With exactly 1,000,000 generated bytes
                // the loop below queues 3906 full chunks plus one 64-byte chunk (3906 × 256 =
                // 999,936).
                if (data.size < 1000000) {
                    data = random.generateBytes(1000000)
                }

                for (i in data.indices step 256) {
                    entropyQueue.offer(data.copyOfRange(i, minOf(i + 256, data.size)))
                }
            }

            // After a refill the queue holds at least 3907 chunks, so take waits only if other
            // threads empty it first.
            return entropyQueue.take()
        } catch (e: Exception) {
            Logger.logMessage(sCore::class.java.name, String.format("Unable to read from entropy buffer. %s", e.message))
            return (CsgProvider.randomGenerator as CsgRandomGeneratorImpl).generateBytes(256)
        }
    }

    /**
     * The native call gets the full 17-byte buffer with no length out-parameter, so all 17 bytes
     * are returned whatever the engine wrote.
     */
    @Throws(CryptoCoreException::class)
    override fun getIdentity(publicKey: ByteArray): CryptoMessageStruct {
        val identHash = ByteArray(17)
        val result = doGetIdent(publicKey, publicKey.size, identHash, identHash.size)

        if (result > 0)
            throw CryptoCoreException(CoreReturnEnum.toEnum(result))
        else
            return CryptoMessageStruct(identHash, CoreReturnEnum.toEnum(result))
    }

    /**
     * The message is encoded as UTF-8 and given an output capacity of its size plus 4500; a
     * 100-byte message, for example, gets 4600 bytes. A seed is taken from the entropy queue. Only
     * the written prefix is Base64-encoded, and the result holds the ASCII bytes of that encoding.
     */
    @Synchronized
    override fun signAndEncrypt(
        message: String,
        privateKey: ByteArray,
        publicKey: ByteArray
    ): CryptoMessageStruct {
        val originalMessage = message.toByteArray()
        val encryptedMessage = ByteArray(originalMessage.size + 4500)
        val encryptedMessageLength = IntArray(1)

        encryptedMessageLength[0] = encryptedMessage.size

        val entropy = takeEntropy()

        val result = doECSignEncrypt(
            encryptedMessage,
            encryptedMessageLength,
            originalMessage,
            originalMessage.size,
            publicKey,
            publicKey.size,
            privateKey,
            privateKey.size,
            entropy,
            entropy.size
        )

        if (result > 0)
            throw CryptoCoreException(CoreReturnEnum.toEnum(result))
        else {
            // NO_WRAP leaves out line breaks, matching the decode in decryptAndVerify.
            val encryptedMessage =
                Base64.encode(encryptedMessage, 0, encryptedMessageLength[0], Base64.NO_WRAP)

            return CryptoMessageStruct(
                encryptedMessage,
                CoreReturnEnum.toEnum(result)
            )
        }
    }

    /**
     * Reverses signAndEncrypt: it Base64-decodes the NO_WRAP text, offers a plaintext buffer as
     * large as the decoded ciphertext and returns only the prefix the native call reports. Text
     * that is not valid Base64 makes Base64.decode throw IllegalArgumentException before the
     * engine is called.
     */
    @Throws(CryptoCoreException::class)
    override fun decryptAndVerify(
        message: String,
        privateKey: ByteArray,
        publicKey: ByteArray
    ): CryptoMessageStruct {
        val ecipMessage = Base64.decode(message, Base64.NO_WRAP)
        val decryptedMessage = ByteArray(ecipMessage.size)
        val decryptedMessageLength = IntArray(1)

        decryptedMessageLength[0] = decryptedMessage.size

        val result = doECDecryptVerify(
            decryptedMessage,
            decryptedMessageLength,
            ecipMessage, ecipMessage.size,
            publicKey,
            publicKey.size,
            privateKey,
            privateKey.size
        )

        if (result > 0)
            throw CryptoCoreException(CoreReturnEnum.toEnum(result))
        else {
            val message = ByteArray(decryptedMessageLength[0])
            System.arraycopy(decryptedMessage, 0, message, 0, decryptedMessageLength[0])

            return CryptoMessageStruct(
                message,
                CoreReturnEnum.toEnum(result)
            )
        }
    }

    /**
     * Unlike most methods here, a failure is not thrown: the native status, error or not, comes
     * back in the struct's code field with all buffer fields null, so callers must inspect it.
     */
    @Synchronized
    override fun putSessionKeyExchange(sessionId: Int, remoteKeyExchangeBuffer: ByteArray): CryptoSessionStruct {
        val result = doSessionKxPut(sessionId, remoteKeyExchangeBuffer, remoteKeyExchangeBuffer.size)

        if (result > 0) {
            val reason = String.format(
                "%s%s%s",
                "SCore session key exchange put failed.",
                " Error: ",
                CoreReturnEnum.toEnum(result)
            )
        }

        return CryptoSessionStruct(
            sessionId,
            null,
            null,
            null,
            CoreReturnEnum.toEnum(result)
        )
    }

    /**
     * Offers a 4096-byte buffer for the local key-exchange data. On failure it returns the error
     * code with null buffers instead of throwing; on success the trimmed bytes go in the struct's
     * fourth field.
     */
    @Synchronized
    override fun getSessionKeyExchange(sessionId: Int): CryptoSessionStruct {
        val localKeyExchangeBufferLength = IntArray(1)
        val localKeyExchangeBuffer = ByteArray(4096)

        localKeyExchangeBufferLength[0] = localKeyExchangeBuffer.size

        val result = doSessionKxGet(sessionId, localKeyExchangeBuffer, localKeyExchangeBufferLength)

        if (result > 0) {
            val reason = String.format(
                "%s%s%s",
                "SCore session key exchange get failed.",
                " Error: ",
                CoreReturnEnum.toEnum(result)
            )

            return CryptoSessionStruct(
                sessionId,
                null,
                null,
                null,
                CoreReturnEnum.toEnum(result)
            )
        }

        val localKeyExchange = ByteArray(localKeyExchangeBufferLength[0])
        System.arraycopy(localKeyExchangeBuffer, 0, localKeyExchange, 0, localKeyExchangeBufferLength[0])

        return CryptoSessionStruct(
            sessionId,
            null,
            null,
            localKeyExchange,
            CoreReturnEnum.toEnum(result)
        )
    }

    @Synchronized
    override fun terminateEngine() {
        // The engine's return code is dropped.
        doTerminateEngine()
    }

    /**
     * Passes the caller's buffer and length through unchanged and without the instance lock,
     * unlike reseedPrng, which slices its own seed.
     */
    override fun seedPrng(seedBuffer: ByteArray, seedBufferLength: Int) {
        doSeedPrng(seedBuffer, seedBufferLength)
    }

    /**
     * Null inputs are replaced by 1-byte arrays, so the native call always receives non-null
     * buffers with a length of at least one. sessionType.value() becomes the flags and oneWay
     * becomes sessionFlags 1 or 0. The id written to ssid[0] is returned for use with every later
     * session call.
     */
    @Synchronized
    @Throws(CryptoCoreException::class)
    override fun createSession(
        ecipf: ByteArray?,
        hsf: ByteArray?,
        bsc: ByteArray?,
        oneWay: Boolean,
        sessionType: CoreSessionOptionsEnum
    ): CryptoSessionStruct {

        val ssid = IntArray(1)
        val realEc = ecipf ?: ByteArray(1)
        val realHsf = hsf ?: ByteArray(1)
        val realBsc = bsc ?: ByteArray(1)

        val result = doSessionNew(
            ssid,
            realEc, realEc.size,
            realHsf, realHsf.size,
            realBsc, realBsc.size,
            sessionType.value(),
            if (oneWay) 1 else 0
        )

        if (result > 0) {
            val reason = String.format(
                "%s%s%s",
                "Create new SCore session failed.",
                " Error: ",
                CoreReturnEnum.toEnum(result)
            )
            throw CryptoCoreException(CoreReturnEnum.toEnum(result))
        }

        return CryptoSessionStruct(
            ssid[0],
            null,
            null,
            null,
            CoreReturnEnum.toEnum(result)
        )
    }

    /**
     * Ciphertext capacity is twice plaintext.size, the array size rather than plaintextLength[0];
     * a 50-byte array gets 100 bytes and an empty one gets none. plaintextLength is passed through
     * as the caller's array, so the native call can change it in place.
     */
    @Throws(CryptoCoreException::class)
    override fun encryptSession(
        sessionId: Int,
        plaintext: ByteArray,
        plaintextLength: IntArray,
        options: Int
    ): ByteArray {
        // PLAINTEXT => CIPHERTEXT
        val ciphertext = ByteArray(plaintext.size * 2)
        val ciphertextLength = IntArray(1)

        ciphertextLength[0] = ciphertext.size

        val result = doSessionEncrypt(sessionId, plaintext, plaintextLength, options, ciphertext, ciphertextLength)
        if (result > 0)
            throw CryptoCoreException(CoreReturnEnum.toEnum(result))
        else {
            // The copy uses the length the native call reported, which can be anywhere up to the
            // capacity above.
            val ciphertextTrimmed = ByteArray(ciphertextLength[0])
            System.arraycopy(ciphertext, 0, ciphertextTrimmed, 0, ciphertextTrimmed.size)

            return ciphertextTrimmed
        }
    }

    override fun getProviderName(): String {
        return "score"
    }

    @Synchronized
    override fun freeSession(sessionId: Int) {
        doSessionFree(sessionId)
    }

    /**
     * With no message given, a 1024-byte buffer is offered for the engine to fill, along with a
     * 7-byte status array. The result is never thrown: the written prefix and status are returned
     * beside the code even on failure, and if the length is left unchanged the whole buffer is
     * copied.
     */
    override fun checkSessionSecured(sessionId: Int, ecipMessage: ByteArray?): CryptoSessionStruct {
        val ecipMessageBuffer = ecipMessage ?: ByteArray(1024)
        val status = ByteArray(7)
        val ecipMessageBufferLength = IntArray(1)

        ecipMessageBufferLength[0] = ecipMessageBuffer.size

        val result = doSessionIsSecured(sessionId, ecipMessageBuffer, ecipMessageBufferLength, status)
        val ecip = ByteArray(ecipMessageBufferLength[0])
        System.arraycopy(ecipMessageBuffer, 0, ecip, 0, ecipMessageBufferLength[0])

        return CryptoSessionStruct(
            sessionId, status, ecip, null, CoreReturnEnum.toEnum(result)
        )
    }

    // CIPHERTEXT => PLAINTEXT
    override fun decryptSession(
        sessionId: Int,
        ciphertext: ByteArray,
        ciphertextLength: IntArray,
        flags: Int
    ): ByteArray {
        // Same sizing as encryptSession: plaintext capacity is twice ciphertext.size, and errors
        // above zero are thrown; the caller's ciphertextLength array is passed to the native call
        // as given.
        val plaintext = ByteArray(ciphertext.size * 2)
        val plaintextLength = IntArray(1)

        plaintextLength[0] = plaintext.size

        val result = doSessionDecrypt(sessionId, ciphertext, ciphertextLength, flags, plaintext, plaintextLength)
        if (result > 0)
            throw CryptoCoreException(CoreReturnEnum.toEnum(result))
        else {
            val plaintextTrimmed = ByteArray(plaintextLength[0])
            System.arraycopy(plaintext, 0, plaintextTrimmed, 0, plaintextTrimmed.size)

            return plaintextTrimmed
        }
    }

    @Throws(CryptoCoreException::class)
    override fun importSessionKey(
        sessionId: Int,
        passphrase: ByteArray,
        keyId: CoreKeyOptionsEnum
    ): CoreReturnEnum {
        // Returns the mapped success code; any code above zero is thrown instead.
        val result = doSessionKeyImport(sessionId, passphrase, passphrase.size, keyId.value())
        if (result > 0)
            throw CryptoCoreException(CoreReturnEnum.toEnum(result))
        else
            return CoreReturnEnum.toEnum(result)
    }

    @Throws(CryptoCoreException::class)
    override fun exportSessionKey(sessionId: Int, keyId: CoreKeyOptionsEnum): CryptoKeyStruct {
        // Offers 128 bytes for the exported passphrase and trims to the reported length; the same
        // trimmed array fills both struct fields.
        val passphrase = ByteArray(128)
        val passphraseLength = IntArray(1)

        passphraseLength[0] = passphrase.size

        val result = doSessionKeyExport(sessionId, passphrase, passphraseLength, keyId.value())
        if (result > 0)
            throw CryptoCoreException(CoreReturnEnum.toEnum(result))
        else {
            val passphraseTrimmed = ByteArray(passphraseLength[0])
            System.arraycopy(passphrase, 0, passphraseTrimmed, 0, passphraseTrimmed.size)

            return CryptoKeyStruct(passphraseTrimmed, passphraseTrimmed, CoreReturnEnum.toEnum(result))
        }
    }

    @Throws(CryptoCoreException::class)
    override fun signSession(
        sessionId: Int,
        signature: ByteArray?,
        signatureLength: IntArray?,
        flags: CoreKeyOptionsEnum
    ): CoreReturnEnum {
        // The native call writes into the caller's arrays, and only the status comes back. A null
        // length becomes a fresh IntArray(1) holding 0, so a missing length is presented as zero
        // capacity.
        val signatureBuffer = signature ?: ByteArray(1)
        val signatureBufferLength = signatureLength ?: IntArray(1)

        val result = doSessionSign(sessionId, signatureBuffer, signatureBufferLength, flags.value())
        if (result > 0) {
            throw CryptoCoreException(CoreReturnEnum.toEnum(result))
        } else {
            return CoreReturnEnum.toEnum(result)
        }
    }

    @Throws(CryptoCoreException::class)
    override fun verifySession(
        sessionId: Int,
        signature: ByteArray?,
        signatureLength: Int,
        flags: CoreKeyOptionsEnum
    ): CoreReturnEnum {
        // signatureLength is passed as given even when a null signature is replaced by a 1-byte
        // buffer.
        val signatureBuffer = signature ?: ByteArray(1)

        val result = doSessionVerify(sessionId, signatureBuffer, signatureLength, flags.value())
        if (result > 0) {
            throw CryptoCoreException(CoreReturnEnum.toEnum(result))
        } else {
            return CoreReturnEnum.toEnum(result)
        }
    }
}
