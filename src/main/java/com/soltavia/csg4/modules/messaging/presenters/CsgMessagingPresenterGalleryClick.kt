/*
 * Follows the same permission-then-launch path as the files handler, but posts a gallery intent
 * with request code 810; denial posts the storage message and returns early.
 */
package com.soltavia.csg4.modules.messaging.presenters

import android.Manifest
import com.cellcrypt.voicecypherultra.R

suspend fun handleGalleryClick(presenter: CsgMessagingPresenter) {
    if (!permissionServiceOf(presenter).requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))) {
        presenter.parameters.messageEvent.postValue(R.string.permission_denied_storage)
        return
    }
    pinLockOf(presenter).suppressNextLock = true
    presenter.parameters.activityRequestEvent.postValue(Pair(intentCreatorOf(presenter).createGalleryIntent(),
        810))
}
