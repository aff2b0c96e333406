/*
 * Forwards a tap on an image message to the shared item listeners as an attachment click, passing
 * its DTO.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.view.View
import com.soltavia.csg4.modules.messaging.CsgMessagingItemListeners
import com.soltavia.csg4.services.messaging.dto.CsgImageMessageDTO

class CsgImageClickListener(val listeners: CsgMessagingItemListeners, val dto: CsgImageMessageDTO) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        listeners.onAttachmentClick(dto)
    }
}
