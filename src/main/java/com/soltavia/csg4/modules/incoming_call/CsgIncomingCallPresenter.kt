/*
 * Drives the incoming-call screen for the call service's active call, and refuses to start unless
 * that call exists and is ringing. On construction it copies the connected contact's alias, name
 * and picture into the parameters object, then registers a call-state listener and a listener for
 * that contact; detach must run to remove both and cancel the coroutine scope. Answer and hang-up
 * clicks, contact updates and a DISCONNECTED state each update the parameters and notify the
 * attached observer, with ended set to true whenever the screen should close.
 */
package com.soltavia.csg4.modules.incoming_call

import android.content.Context

import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.base.CsgPresenterInitializationFailedException
import com.soltavia.csg4.services.call.CallImpl
import com.soltavia.csg4.services.call.CallServiceImpl
import com.soltavia.csg4.services.call.CsgCall
import com.soltavia.csg4.services.call.CsgCallService
import com.soltavia.csg4.services.call.CsgCallState
import com.soltavia.csg4.services.contact.ContactServiceImpl
import com.soltavia.csg4.services.contact.CsgContact
import com.soltavia.csg4.services.contact.CsgContactService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgIncomingCallPresenter(context: Context) : CsgPresenter<CsgIncomingCallParameters>(), KoinComponent, CoroutineScope {
	private val dispatchers: CsgDispatchers by inject()
	/**
	 * The Job ties every launch here to this presenter, so cancelling it in detach drops any
	 * update still pending.
	 */
	override val coroutineContext = dispatchers.main + Job()
	private val parameters = CsgIncomingCallParameters()
	private val callService: CsgCallService by inject()
	private val contactService: CsgContactService by inject()
	/**
	 * Declared before the init block so both listener references exist when it registers them, and
	 * the same instances can be passed on removal.
	 */
	private val stateListener = this::onStateChange
	private val contactListener = { c: CsgContact -> contactUpdated() }
	private val call: CsgCall

	init {
		// Throws if there is no active call or it is not ringing, so the presenter never holds a
		// call in another state.
		call = callService.let {it as CallServiceImpl}.run {
			activeCallOrNull ?: throw CsgPresenterInitializationFailedException("No active call")
		}.also {if (!it.isInRingingState()) throw CsgPresenterInitializationFailedException("Current call is not in incoming ringing state")}

		parameters.answerClickListener = this::onAnswerSlide
		parameters.hangupClickListener = {
			call.let {it as CallImpl}.run {
				hangUp()
				parameters.ringing = false
				parameters.ended = true
				parameters.notifyObserver()
			}
		}
		copyCallDetails()
		call.let { it as CallImpl }.run {
			addStateListener(stateListener)
		}
		contactService.let {it as ContactServiceImpl}.run {
			addContactListener(call.info.contactId, contactListener)
		}
	}
	override fun onViewReady() {
		// Covers a call that stopped ringing before the view became ready, closing the screen at
		// once.
		if (!call.let {it as CallImpl}.run {
			isInRingingState()
		}) {
			parameters.ended = true
			parameters.notifyObserver()
		}
	}
	private fun contactUpdated() {
		// Contact callbacks are moved into the presenter's scope before they touch the parameters.
		launch {
			copyCallDetails()
			parameters.notifyObserver()
		}
	}
	override fun attach(observer: CsgObserver<CsgIncomingCallParameters>) {
		parameters.observer = observer
	}
	override fun detach() {
		super.detach()
		contactService.let {it as ContactServiceImpl}.run {
			removeContactListener(call.info.contactId, contactListener)
		}
		call.let { it as CallImpl }.run {
			removeStateListener(stateListener)
		}
		coroutineContext.cancel()
	}
	override fun getParameters() = parameters
	private fun copyCallDetails() {
		call.let {it as CallImpl}.run {
			parameters.contactAlias = connectedContact.alias
			parameters.contactName = connectedContact.name
			parameters.pictureUrl = connectedContact.pictureUrl
			parameters.pictureBytes = connectedContact.pictureData
		}
	}
	private fun onAnswerSlide() {
		launch {
			val sp = (callService as CallServiceImpl)
			sp.run {
				// Closes the screen if the call vanished before the answer was handled.
				activeCallOrNull ?: run {
					parameters.ringing = false
					parameters.ended = true
					parameters.notifyObserver()
					return@launch
				}
			}
			sp.commonValidations.run {
				// If validation refuses, the call keeps ringing and the refusal message is shown
				// as the title instead of answering.
				canStartCall()
			}.also {
				when (it.canStart) {
					true -> {
						call.let {it as CallImpl}.run {
							answer()
						}
						parameters.ringing = false
						parameters.ended = true
						parameters.notifyObserver()
					}

					false -> {
						parameters.title = it.message
						parameters.notifyObserver()
					}
				}
			}
		}
	}
	private fun onStateChange(state: CsgCallState) {
		launch {
			when (state) {
				// Only a disconnect closes the screen; every other state is ignored here.
				CsgCallState.DISCONNECTED -> {
					parameters.ringing = false
					parameters.ended = true
					parameters.notifyObserver()
				}
				else -> Unit
			}
		}
	}
}
