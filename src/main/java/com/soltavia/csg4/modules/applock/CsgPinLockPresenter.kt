/*
 * Drives the PIN lock screen through CsgPinLockParameters, which the view reads whenever
 * notifyObserver is called. Each digit click appends to pin and refreshes the bullets. When pin
 * reaches pinSize, onPinEntered checks it and sets shouldFinish, a shaking keyboard, or a lockout
 * title. onViewReady offers the biometric prompt at most once per presenter. Signing out and
 * lockout both clear every PrivateKey value and the registration flag before the app exits.
 */
package com.soltavia.csg4.modules.applock

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import app.utils.runner.ApplicationUtilsRunnable
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.services.applock.CsgPinLock
import com.soltavia.csg4.services.applock.CsgPinLockResult
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.soltavia.csg4.utils.CsgApplicationUtils
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Asks for the PIN: the typed digits fill the bullets, and a full PIN is checked. The right PIN
 * (or the fingerprint) closes the lock screen; a wrong one shakes the keys. Too many wrong PINs, or
 * a forgotten one, remove the account from this device and close the app.
 */
open class CsgPinLockPresenter(val context: Context) : CsgPresenter<CsgPinLockParameters>(), KoinComponent {

    /**
     * Supplies pinSize, checkPin, remainingAttempts and unlock.
     */
    protected val pinLock: CsgPinLock by inject()
    private val parameters = CsgPinLockParameters()
    /**
     * Holds the typed digits and never grows past pinSize. It is emptied on clear and before each
     * check.
     */
    protected val pin = StringBuilder()
    /**
     * Keeps repeated onViewReady calls from showing the prompt again.
     */
    private var biometricAsked = false

    init {
        // Extra digits are ignored. With pinSize 4, the fourth digit triggers the check, and
        // onPinEntered empties pin again.
        parameters.numberClickListener = { digit ->
            if (pin.length < pinLock.pinSize) {
                pin.append(digit)
                showBullets()
                if (pin.length == pinLock.pinSize) onPinEntered(pin.toString())
            }
        }
        // Clear drops every digit, not only the last one. Only the bullets change, and the
        // observer is not notified.
        parameters.clearClickListener = {
            pin.clear()
            showBullets()
        }
        // The dialog is handed to the view through the parameters. Signing out exits at once,
        // unlike the delayed exit after too many attempts.
        parameters.forgotClickListener = {
            parameters.dialogBuilder = AlertDialog.Builder(context)
                .setTitle(R.string.pin_lock_forgot)
                .setMessage(R.string.pin_lock_forgot_message)
                .setPositiveButton(R.string.sign_out) { _, _ ->
                    removeAccount()
                    CsgApplicationUtils.exitApplication()
                }
                .setNegativeButton(android.R.string.cancel, null)
            parameters.notifyObserver()
        }
        // Starts with every bullet empty.
        showBullets()
    }

    override fun getParameters() = parameters

    override fun attach(observer: CsgObserver<CsgPinLockParameters>) {
        parameters.observer = observer
    }

    /** Started over an incoming call, the lock shows the call at once. */
    override fun onCreate(state: Bundle?) {
        // The context must be an Activity here.
        parameters.callReceived = (context as Activity).intent.getBooleanExtra("CALL_RECEIVED", false)
        if (parameters.callReceived) parameters.notifyObserver()
    }

    override fun onViewReady() {
        // The prompt needs all three conditions: it has not been asked yet, the stored
        // BIOMETRIC_ENBALED flag is on, and the device can authenticate.
        if (!biometricAsked && PrivateStorage.getBoolean(PrivateKey.BIOMETRIC_ENBALED) &&
            BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            biometricAsked = true
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(context.getString(R.string.pin_lock))
                .setNegativeButtonText(context.getString(android.R.string.cancel))
                .build()
            // Only success is handled. Failure and error keep the callback's empty defaults, so
            // the user falls back to typing the PIN.
            parameters.biometricEvent.value = promptInfo to object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // Unlocking and notifying are done on the main thread.
                    Handler(Looper.getMainLooper()).post {
                        pinLock.unlock()
                        parameters.shouldFinish = true
                        parameters.notifyObserver()
                    }
                }
            }
        }
    }

    protected open fun onPinEntered(entered: String) {
        // Clearing first means the next entry starts empty, whatever the result.
        pin.clear()
        when (pinLock.checkPin(entered)) {
            CsgPinLockResult.OK -> parameters.shouldFinish = true
            CsgPinLockResult.WRONG_PASSWORD -> {
                parameters.shakeKeyboard = true
                // For example, with 2 attempts left, the title shows 2.
                parameters.title = context.getString(R.string.pin_lock_wrong_pin, pinLock.remainingAttempts)
            }
            else -> {
                removeAccount()
                parameters.title = context.getString(R.string.pin_lock_too_many_attempts)
                Handler(Looper.getMainLooper()).postDelayed(ApplicationUtilsRunnable(CsgApplicationUtils), EXIT_DELAY_MILLIS)
            }
        }
        // pin was cleared above, so every bullet shows empty.
        showBullets()
        parameters.notifyObserver()
    }

    protected fun showBullets() {
        // For example, pinSize 4 with 2 digits typed gives ids 0 to 3, with full set to true,
        // true, false, false.
        parameters.bullets.value = (0 until pinLock.pinSize).map { CsgBullet(it.toLong(), it < pin.length) }
    }

    /** The account's settings go, and the app starts again at onboarding. */
    private fun removeAccount() {
        // Every PrivateKey value is set to null.
        PrivateKey.values().forEach { PrivateStorage.putString(it, null) }
        GlobalStorage.setBoolean(GlobalKey.IS_REGISTER_COMPLETE, false)
    }

    companion object {
        /**
         * 3000 ms between the lockout message and the exit.
         */
        const val EXIT_DELAY_MILLIS = 3000L
    }
}
