/*
 * Click handler tied to one call message. On every tap it passes that message to the listeners'
 * onCallClick and ignores the clicked view.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.view.View
import com.soltavia.csg4.modules.messaging.CsgMessagingItemListeners
import com.soltavia.csg4.services.messaging.dto.CsgCallMessageDTO

internal class CsgCallMessageClickListener(val listeners: CsgMessagingItemListeners, val message: CsgCallMessageDTO) : View.OnClickListener {

    override fun onClick(v: View) {
        listeners.onCallClick(message)
    }
}
