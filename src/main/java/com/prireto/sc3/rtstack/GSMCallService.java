/*
 * Tracks the phone's call state. A listener registered with the telephony service maps each
 * call-state change to a GSMCallState, stores it in callState and passes it to every subscriber of
 * stateDispatcher. The constructor only starts a dedicated HandlerThread and posts the setup to
 * it, so telephonyManager and listener stay null until that posted task has run.
 */
package com.prireto.sc3.rtstack;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.prireto.sc3.MainApplication;
import com.prireto.sc3.commons.EventDispatcher;

public class GSMCallService
{
    public TelephonyManager telephonyManager;
    public PhoneStateListener listener;
    // Call state dispatcher and current call state
    public EventDispatcher<GSMCallState> stateDispatcher = new EventDispatcher<>();
    public GSMCallState callState = GSMCallState.RELEASED;

    /**
     * Returns before registration is done, and callState reads RELEASED until the listener first
     * fires.
     */
    public GSMCallService()
    {
        // Create new handler thread
        HandlerThread handlerThread = new HandlerThread(GSMCallService.class.getName());
        // Start thread
        handlerThread.start();
        // Handler on the thread's looper
        Handler handler = new Handler(handlerThread.getLooper());

        // Post => run on new thread
        handler.post(() ->
                     {

                         // The listener is built inside the posted task, so it is created on the
                         // handler thread and its callbacks arrive through that thread's looper.
                         listener = new PhoneStateListener()
                         {
                             @Override
                             public void onCallStateChanged(int state, String incomingNumber)
                             {
                                 // A state outside the three cases leaves callState unchanged, but
                                 // the previous value is still dispatched again.
                                 switch (state)
                                 {
                                     case TelephonyManager.CALL_STATE_IDLE: {
                                         callState = GSMCallState.RELEASED;
                                         break; }
                                     // Off hook means at least one call is dialing, active or on
                                     // hold, so both answered and outgoing calls map to IN_CALL.
                                     case TelephonyManager.CALL_STATE_OFFHOOK: {
                                         callState = GSMCallState.IN_CALL;
                                         break; }
                                     case TelephonyManager.CALL_STATE_RINGING: {
                                         callState = GSMCallState.RINGING;
                                         break; }
                                 }
                                 // Notify listeners of the call state
                                 stateDispatcher.dispatch(callState);
                             }
                         };

                         // The service is looked up from the application context, and the listen
                         // flag limits callbacks to call-state changes.
                         telephonyManager = (TelephonyManager) MainApplication.getAppContext()
                                                                              .getSystemService(
                                                                                                Context.TELEPHONY_SERVICE);
                         // Listen for call state changes
                         telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
                     });
    }
}
