/*
 * Observable state for the incoming-call screen: slider callbacks, contact details and call flags.
 */
package com.soltavia.csg4.modules.incoming_call

import com.soltavia.csg4.modules.base.CsgParameters

class CsgIncomingCallParameters : CsgParameters<CsgIncomingCallParameters>() {

    /**
     * Both callbacks must be assigned before bindParameters reads them.
     */
    lateinit var hangupClickListener : () -> Unit
    lateinit var answerClickListener : () -> Unit

    var contactAlias : String? = null
    var contactName : String = ""
    var pictureUrl : String? = null
    var pictureBytes : ByteArray? = null
    var ringing = true

    fun setEnded(ended : Boolean) {
    }

    @JvmField var ended = false


}
