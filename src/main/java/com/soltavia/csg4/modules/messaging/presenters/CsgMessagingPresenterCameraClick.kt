package com.soltavia.csg4.modules.messaging.presenters

import android.Manifest
import android.net.Uri
import com.cellcrypt.voicecypherultra.R

/**
 * Launches the camera for a chat attachment once camera permission is granted; on denial it posts
 * a message and returns without creating a file.
 */
suspend fun handleCameraClick(presenter: CsgMessagingPresenter) {
    if (!permissionServiceOf(presenter).requestPermissions(arrayOf(Manifest.permission.CAMERA))) {
        presenter.parameters.messageEvent.postValue(R.string.permission_denied_camera)
        return
    }
    val file = imageOperationsOf(presenter).createAttachmentFile()
    // The picture's Uri is kept on the presenter before the camera intent is posted.
    presenter.takenPictureUri = Uri.fromFile(file)
    // The flag is set before the activity request is posted.
    pinLockOf(presenter).suppressNextLock = true
    presenter.parameters.activityRequestEvent.postValue(Pair(intentCreatorOf(presenter).createCameraIntent(file),
        800))
}
