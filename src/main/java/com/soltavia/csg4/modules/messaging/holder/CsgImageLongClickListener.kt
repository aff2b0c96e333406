/*
 * Reports a long press on an image message to the shared item listeners, passing its DTO.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.view.View
import com.soltavia.csg4.modules.messaging.CsgMessagingItemListeners
import com.soltavia.csg4.services.messaging.dto.CsgImageMessageDTO

class CsgImageLongClickListener(val listeners: CsgMessagingItemListeners, val dto: CsgImageMessageDTO) :
    View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        listeners.onLongClick(dto)
        // Returning true consumes the press, so no click follows it.
        return true
    }
}
