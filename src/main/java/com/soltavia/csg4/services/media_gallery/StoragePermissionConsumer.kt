/*
 * Receives the storage-permission result for one attachment. If granted, it saves the attachment
 * through the adapter's activity. If refused, it shows the denial message in the adapter's
 * fragment.
 */
package com.soltavia.csg4.services.media_gallery

import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.utils.CsgMediaUtils
import com.prireto.sc3.commons.Consumer
import com.prireto.sc3.utils.ArchiverUtils

class StoragePermissionConsumer(
        private val adapter: CsgGenericAdapter,
        private val attachment: CsgAttachment
) : Consumer<Boolean> {

    override fun accept(value: Boolean) {
        val isGranted = value
        if (!isGranted) {
            ArchiverUtils.showMessage(adapter.fragment.context, adapter.fragment.view, R.string.permission_denied_storage)
        } else {
            CsgMediaUtils.saveAttachment(attachment, adapter.activity)
        }
    }

}
