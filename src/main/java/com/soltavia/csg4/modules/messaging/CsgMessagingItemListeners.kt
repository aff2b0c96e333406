/*
 * Bundles the click callbacks that a conversation item can raise, so they travel as one value.
 */
package com.soltavia.csg4.modules.messaging

import com.soltavia.csg4.services.messaging.dto.CsgAttachmentMessage
import com.soltavia.csg4.services.messaging.dto.CsgAudioMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgCallMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgMessage
import com.soltavia.csg4.services.messaging.dto.CsgTextMessageDTO

data class CsgMessagingItemListeners(

    val onLinkClick: ((message: CsgTextMessageDTO, link: String) -> Unit),

    @JvmField val onLongClick: ((message: CsgMessage) -> Unit),

    val onCallClick: ((message: CsgCallMessageDTO) -> Unit),

    @JvmField val onTextClick: ((message: CsgTextMessageDTO) -> Unit),

    @JvmField val onAttachmentClick: ((message: CsgAttachmentMessage) -> Unit),

    @JvmField val onAudioClick: ((message: CsgAudioMessageDTO) -> Unit),

    val onAudioBarClick: ((message: CsgAudioMessageDTO, progress: Int) -> Unit),

    val onProfileClick: ((uid: String?) -> Unit),

    @JvmField val onBackgroundClick: ((message: CsgMessage) -> Unit),

)
