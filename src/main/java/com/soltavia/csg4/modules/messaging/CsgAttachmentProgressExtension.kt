/*
 * Binds every attachment message that is downloading or uploading, and has no progress yet, to a
 * MutableLiveData kept in the vault client's progressLiveData map under the message id. While the
 * map keeps that entry, each later pass for the same id reuses the same instance, so updates
 * posted to the map reach the list item.
 */
package com.soltavia.csg4.modules.messaging

import androidx.lifecycle.MutableLiveData
import com.soltavia.csg4.CsgListExtension
import com.soltavia.csg4.api.vault.CsgVaultClient
import com.soltavia.csg4.services.messaging.dto.CsgAttachmentMessage
import com.soltavia.csg4.services.messaging.dto.CsgConversationItem
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgAttachmentProgressExtension: CsgListExtension<CsgConversationItem>, KoinComponent {

    private val vaultClient by inject<CsgVaultClient>()

    override fun modifyList(currentList: MutableList<CsgConversationItem>) {
        // Items whose progress is already set are skipped, so running this again on the same list
        // reassigns nothing.
        currentList
            .filterIsInstance<CsgAttachmentMessage>()
            .filter { it.attachmentStatus == DbAttachmentStatus.DOWNLOADING || it. attachmentStatus == DbAttachmentStatus.UPLOADING }
            .filter { it.progress == null}
            .forEach {
                val attachmentId = it.id
                // An entry is created only when absent, which keeps any instance that is already
                // registered and observed.
                if (vaultClient.progressLiveData[attachmentId] == null) {
                    vaultClient.progressLiveData[attachmentId] = MutableLiveData()
                }
                it.progress = vaultClient.progressLiveData[attachmentId]!!
            }
    }

}
