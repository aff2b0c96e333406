/*
 * Wraps a listener and a text message as a (String) -> Unit, so each URL passed in reaches
 * onLinkClick with that message.
 */
package com.soltavia.csg4.modules.messaging.holder

import com.soltavia.csg4.modules.messaging.CsgMessagingItemListeners
import com.soltavia.csg4.services.messaging.dto.CsgTextMessageDTO

class CsgLinkClickHandler(val listeners: CsgMessagingItemListeners, val dto: CsgTextMessageDTO) : (String) -> Unit {
    override fun invoke(url : String) {
        listeners.onLinkClick(dto, url)
    }
}
