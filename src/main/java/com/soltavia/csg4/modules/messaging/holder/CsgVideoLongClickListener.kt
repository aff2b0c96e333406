/*
 * Reports a long press on a video message to the shared item listeners, passing its DTO.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.view.View
import com.soltavia.csg4.modules.messaging.CsgMessagingItemListeners
import com.soltavia.csg4.services.messaging.dto.CsgVideoMessageDTO

class CsgVideoLongClickListener(val listeners: CsgMessagingItemListeners, val dto: CsgVideoMessageDTO) :
    View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        listeners.onLongClick(dto)
        // Returning true consumes the press, so no click follows it.
        return true
    }
}
