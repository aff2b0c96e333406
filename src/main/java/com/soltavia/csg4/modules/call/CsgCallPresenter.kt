/*
 * Presents the active call to a screen. Construction fails when no call is active, otherwise it
 * fills CsgCallParameters from the call's info, status and security info and registers listeners
 * for call state, security info and contact changes. A state change posts new status text, starts
 * a one-second ticker while in a call, and on disconnect posts either a rating event or a dismiss
 * event. Work runs in this presenter's own coroutine scope on the default dispatcher, and observer
 * notifications move to the main dispatcher. detach removes every listener registered here and
 * cancels that scope.
 */
package com.soltavia.csg4.modules.call

import android.content.Context

import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.base.CsgPresenterInitializationFailedException
import com.soltavia.csg4.services.call.CallImpl
import com.soltavia.csg4.services.call.CsgCallService
import com.soltavia.csg4.services.call.CsgCallState
import com.soltavia.csg4.services.call.CsgDisconnectCause
import com.soltavia.csg4.services.call.CsgSecurityInfo
import com.soltavia.csg4.services.contact.CsgContact
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.services.user_details.CsgUserDetailsKey
import com.soltavia.csg4.utils.CsgUtils
import com.prireto.sc3.utils.ArchiverUtils

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.core.Koin
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgCallPresenter(private val context: Context) : CsgPresenter<CsgCallParameters>(), CoroutineScope, KoinComponent {
    private val dispatchers by inject<CsgDispatchers>()

    /**
     * The Job is what detach cancels, which also ends the status ticker and any pending launch.
     */
    override val coroutineContext: CoroutineContext = dispatchers.default + Job()

    private val callService by inject<CsgCallService>()
    private val contactService by inject<CsgContactService>()

    /**
     * The listeners are kept in fields so that add and remove receive the same object.
     */
    private val stateListener: (CsgCallState) -> Unit = ::onStateChange

    private val contactUpdatedListener: (CsgContact) -> Unit = ::contactUpdated

    /**
     * Security info arriving later is posted with true, while a value already present at
     * construction is set with false.
     */
    private val securityInfoListener: (CsgSecurityInfo) -> Unit = {
        parameters.securityInfoValue.postValue(CsgCallSecurityInfoValue(it, true))
    }

    private fun contactUpdated(contact: CsgContact) {
        updateContact()
    }

    private val userDetails by inject<CsgUserDetails>()

    /**
     * Throws if no call is active, so the presenter cannot exist without a call.
     */
    val call = callService.activeCallOrNull ?: throw CsgPresenterInitializationFailedException("No active call")

    val soundConfigPresenter = CsgCallSoundConfigPresenter(call)

    private val parameters = CsgCallParameters(soundConfigPresenter.parameters)

    override fun getParameters(): CsgCallParameters {
        return parameters
    }

    override fun detach() {
        super.detach()
        contactService.removeContactListener(call.info.contactId, contactUpdatedListener)
        call.removeStateListener(stateListener)
        (soundConfigPresenter.call as CallImpl).audioController.soundOutputManager.removeListener(soundConfigPresenter.soundListener)
        call.getSecurityInfoRegistrator().removeListener(securityInfoListener)
        // Cancelling the scope stops startTimer's loop even while the call is still IN_CALL.
        cancel()
    }

    fun updateContact() {
        // the observer is the screen, whose views are touched on the main thread only
        launch(dispatchers.main) {
            syncCallInfo()
            parameters.notifyObserver()
        }
    }

    override fun getKoin(): Koin {
        return ArchiverUtils.getKoin()
    }

    override fun attach(observer: CsgObserver<CsgCallParameters>) {
        parameters.observer = observer
    }

    fun onStateChange(callState: CsgCallState) {
        // Runs off the main thread, which is why values are posted rather than set.
        launch {
            parameters.statusText.postValue(getCallStatusText())

            when (callState) {
                CsgCallState.IN_CALL -> startTimer()
                CsgCallState.DISCONNECTED -> {
                    // Offer a rating only after a successfully completed call, if enabled
                    val showRating =
                        call.disconnectCause == CsgDisconnectCause.SUCCESS && userDetails.isEnabled(CsgUserDetailsKey.CALL_RATING)
                    if (showRating) {
                        parameters.callEvent.postValue(call)
                    } else parameters.dismissEvent.postValue(Unit)
                }
                else -> {}
            }
        }
    }

    // Elapsed call time while in a call, otherwise the text for the current state
    fun getCallStatusText(): String {
        // The elapsed time is computed first and then replaced when the call is not IN_CALL, so
        // the duration appears only during a call.
        var text = CsgUtils.formatDuration(System.currentTimeMillis() - call.callStartTime)

        if (call.currentState != CsgCallState.IN_CALL) {
            text = context.getString(CsgUtils.getCallStateStringId(call.currentState))
        }
        return text
    }

    fun startTimer() {
        launch {
            // The state is checked again before each tick, so the loop ends within a second of the
            // call leaving IN_CALL.
            while (call.currentState == CsgCallState.IN_CALL) {
                parameters.statusText.postValue(getCallStatusText())
                delay(1_000)
            }
        }
    }

    /**
     * Called from init and again after each contact update, so the fields always reflect the
     * current call.info.
     */
    fun syncCallInfo() {
        parameters.durationText = call.info.title
        parameters.subtitle2 = call.info.subtitle
        parameters.remoteName = call.info.remoteName
        parameters.sessionKey = call.info.sessionKey
    }

    fun onDialpadKey(key: String) {
        call.sendDtmf(key)
        // Digits accumulate, so pressing 1 and then 2 appends "12" to the text.
        parameters.title2 = parameters.title2 + key
        parameters.notifyObserver()
    }

    /**
     * Runs after every property initializer above, so call and parameters already exist.
     */
    init {
        parameters.statusText.value = getCallStatusText()
        syncCallInfo()

        call.securityInfo?.let {
            parameters.securityInfoValue.value = CsgCallSecurityInfoValue(it, false)
        }

        // Handles the current state before the listener is registered, so a call that is already
        // in progress starts the ticker at once, and a call that is already disconnected posts its
        // event at once.
        onStateChange(call.currentState)
        call.addStateListener(stateListener)
        call.getSecurityInfoRegistrator().addListener(securityInfoListener)

        // Registered under call.info.contactId, the same key that detach uses to remove it.
        contactService.addContactListener(call.info.contactId, contactUpdatedListener)
    }

}
