/*
 * Reports a long press on a generic file message to the shared item listeners, passing its DTO.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.view.View
import com.soltavia.csg4.modules.messaging.CsgMessagingItemListeners
import com.soltavia.csg4.services.messaging.dto.CsgGenericFileMessageDTO

class CsgGenericFileLongClickListener(val listeners: CsgMessagingItemListeners, val dto: CsgGenericFileMessageDTO) :
    View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        listeners.onLongClick(dto)
        // Returning true consumes the press, so no click follows it.
        return true
    }
}
