/*
 * Long-press handler tied to one call message. It passes the message to the listeners' onLongClick
 * and returns true, so the event is consumed and no click follows.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.view.View
import com.soltavia.csg4.modules.messaging.CsgMessagingItemListeners
import com.soltavia.csg4.services.messaging.dto.CsgCallMessageDTO

internal class CsgCallMessageLongClickListener(val listeners: CsgMessagingItemListeners, val message: CsgCallMessageDTO) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        listeners.onLongClick(message)
        return true
    }
}
