package com.soltavia.csg4.services.call

import android.content.Context
import android.content.Intent
import com.soltavia.csg4.modules.call.CsgCallActivity
import com.soltavia.csg4.modules.incoming_call.CsgIncomingCallActivity

/**
 * Opens the screen a call needs: the incoming-call screen while it rings here, else the call
 * screen.
 */
class CsgCallActivityStarter(private val context: Context) {

    fun getCallActivityIntent(call: CsgCall): Intent = Intent(
        context,
        if ((call as CallImpl).isInRingingState()) CsgIncomingCallActivity::class.java else CsgCallActivity::class.java
    )

    fun startCallActivity(call: CsgCall) {
        context.startActivity(getCallActivityIntent(call).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
