/*
 * Forwards a tap on a generic file message to the shared item listeners as an attachment click,
 * passing its DTO.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.view.View
import com.soltavia.csg4.modules.messaging.CsgMessagingItemListeners
import com.soltavia.csg4.services.messaging.dto.CsgGenericFileMessageDTO

class CsgGenericFileClickListener(val listeners: CsgMessagingItemListeners, val dto: CsgGenericFileMessageDTO) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        listeners.onAttachmentClick(dto)
    }
}
