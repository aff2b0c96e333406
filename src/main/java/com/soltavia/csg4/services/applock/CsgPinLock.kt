package com.soltavia.csg4.services.applock

import android.os.SystemClock
import android.util.Base64
import com.soltavia.csg4.storage.CsgPrivateStorage
import com.soltavia.csg4.storage.PrivateKey
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The PIN lock: the PIN (kept as a salted SHA-256), the wrong attempts, and whether the app is
 * locked. The app is locked from the start of the process and again whenever it comes back to the
 * front after staying away for the timeout or longer; it is unlocked by the right PIN.
 */
class CsgPinLock : KoinComponent {

    private val privateStorage: CsgPrivateStorage by inject()

    /**
     * Set before the app opens another app for a result (camera, gallery, files): coming back from
     * it does not lock, once.
     */
    var suppressNextLock = false

    private var locked = true
    private var leftAt = 0L

    fun isPinSet(): Boolean = privateStorage.getString(PrivateKey.PIN_LOCK_CODE).isNotEmpty()

    fun isLocked(): Boolean = locked && isPinSet()

    /** A stored time that is no option (the legacy 10000 ms) reads as the default. */
    var timeout: CsgPinLockTimeoutOptions
        get() = privateStorage.getString(PrivateKey.PIN_LOCK_TIMEOUT).toLongOrNull()
            ?.let { CsgPinLockTimeoutOptions.findByTime(it) } ?: CsgPinLockTimeoutOptions.default
        set(value) = privateStorage.putString(PrivateKey.PIN_LOCK_TIMEOUT, value.time.toString())

    val pinSize: Int
        get() = privateStorage.getString(PrivateKey.PIN_CODE_SIZE).toInt()

    val remainingAttempts: Int
        get() = MAX_ATTEMPTS - privateStorage.getString(PrivateKey.PIN_LOCK_ATTEMPTS).toInt()

    /** The app went to the background. */
    fun onAppLeft() {
        leftAt = SystemClock.elapsedRealtime()
    }

    /** The app came back to the front. */
    fun onAppReturned() {
        if (suppressNextLock) {
            suppressNextLock = false
        } else if (SystemClock.elapsedRealtime() - leftAt >= timeout.time) {
            locked = true
        }
    }

    /** Stores a new PIN; the user who typed it is let in. */
    fun setPin(pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        privateStorage.putString(PrivateKey.PIN_LOCK_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
        privateStorage.putString(PrivateKey.PIN_LOCK_CODE, hash(pin))
        privateStorage.putString(PrivateKey.PIN_CODE_SIZE, pin.length.toString())
        privateStorage.putString(PrivateKey.PIN_LOCK_ATTEMPTS, 0.toString())
        locked = false
    }

    /** The fingerprint let the user in. */
    fun unlock() {
        locked = false
    }

    fun removePin() {
        privateStorage.putString(PrivateKey.PIN_LOCK_CODE, null)
        privateStorage.putString(PrivateKey.PIN_LOCK_SALT, null)
    }

    /**
     * The right PIN unlocks and resets the attempts; each wrong one is counted, and the last
     * allowed one gives TOO_MANY_ATTEMPTS.
     */
    fun checkPin(pin: String): CsgPinLockResult {
        if (remainingAttempts > 0 && hash(pin) == privateStorage.getString(PrivateKey.PIN_LOCK_CODE)) {
            privateStorage.putString(PrivateKey.PIN_LOCK_ATTEMPTS, 0.toString())
            locked = false
            return CsgPinLockResult.OK
        }
        privateStorage.putString(PrivateKey.PIN_LOCK_ATTEMPTS, (MAX_ATTEMPTS - remainingAttempts + 1).toString())
        return if (remainingAttempts > 0) CsgPinLockResult.WRONG_PASSWORD else CsgPinLockResult.TOO_MANY_ATTEMPTS
    }

    private fun hash(pin: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((privateStorage.getString(PrivateKey.PIN_LOCK_SALT) + pin).toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val MAX_ATTEMPTS = 10
    }
}
