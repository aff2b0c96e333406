/*
 * Opens a file picker once storage read permission is granted; on denial it posts a message and
 * returns before the lock flag is touched.
 */
package com.soltavia.csg4.modules.messaging.presenters

import android.Manifest
import com.cellcrypt.voicecypherultra.R

suspend fun handleFilesClick(presenter: CsgMessagingPresenter) {
    if (!permissionServiceOf(presenter).requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))) {
        presenter.parameters.messageEvent.postValue(R.string.permission_denied_storage)
        return
    }
    pinLockOf(presenter).suppressNextLock = true
    // The intent is posted paired with request code 870.
    presenter.parameters.activityRequestEvent.postValue(Pair(intentCreatorOf(presenter).createFilePickerIntent(),
        870))
}
