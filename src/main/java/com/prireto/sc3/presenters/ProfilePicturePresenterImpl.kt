/*
 * Drives choosing, cropping, storing and uploading a profile picture for either an account or a
 * group. pickImage opens a system image picker; startCrop takes a chosen image URI, scales it,
 * saves it as a temporary JPEG in imageFile and opens a square crop screen; uploadSafely then
 * encodes imageFile, writes its MIME type, key material and path into the details controller,
 * redraws the picture and starts an upload job. imageFile is only assigned in startCrop, so an
 * upload must follow a successful startCrop.
 */
package com.prireto.sc3.presenters

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.api.vault.CsgSendProfilePictureJob
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.CsgImageOperations
import com.soltavia.csg4.utils.CsgViewUtils
import com.prireto.sc3.constants.FileConstant
import com.prireto.sc3.fragments.ProfilePictureFragment
import com.prireto.sc3.groups.GroupDetailController
import com.prireto.sc3.interfaces.AccountDetailsController
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.utils.Utils
import com.soundcloud.android.crop.CropImageActivity
import java.io.File

class ProfilePicturePresenterImpl(@JvmField val fragment: ProfilePictureFragment, @JvmField val accountDetailsController: AccountDetailsController) {

    @JvmField val contactsAgent = CsgProvider.contactsAgent
    @JvmField var groupId: String? = null
    lateinit var imageFile: File
    lateinit var imageOperations: CsgImageOperations

    init {
        this.imageOperations = CsgProvider.imageOperations
        this.groupId = null
        // Only a group controller supplies a group id; for an account it stays null.
        if (accountDetailsController is GroupDetailController) {
            groupId = accountDetailsController.groupUid
        }
        refreshView()
    }

    fun startCrop(uri: Uri) {
        try {
            val inputImage: Bitmap? = imageOperations.loadScaledBitmap(uri, 0.7f)
            if (inputImage != null) {
                val cacheImageFile = imageOperations.saveTempJpeg(inputImage)
                val croppedUri = Uri.fromFile(cacheImageFile)
                val intent = Intent()
                intent.setData(croppedUri)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, croppedUri)
                // Equal aspect extras request a square crop.
                intent.putExtra("aspect_x", 1)
                intent.putExtra("aspect_y", 1)
                imageFile = cacheImageFile
                intent.setClass(this.fragment.requireActivity(), CropImageActivity::class.java)
                // The result arrives with this request code, so result handling on the fragment
                // must check the same value.
                this.fragment.startActivityForResult(intent, 6709)
                return
            }
            // A null bitmap is turned into an exception so it shares the catch below: logged and
            // reported to the user as an invalid file.
            throw NullPointerException("bitmap")
        } catch (exception: Exception) {
            Logger.logException(ProfilePicturePresenterImpl::class.java.simpleName, exception)
            ArchiverUtils.showMessage(this.fragment.view, R.string.invalid_file)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    fun uploadSafely() {
        try {
            // Any exception from encoding, including an unset imageFile, is logged and shown as an
            // invalid file instead of propagating.
            uploadProfilePicture()
        } catch (exception: Exception) {
            Logger.logException(ProfilePicturePresenterImpl::class.java.simpleName, exception)
            ArchiverUtils.showMessage(this.fragment.view, R.string.invalid_file)
        }
    }

    fun uploadProfilePicture() {
        val attachmentInfo = CsgProvider.attachmentService.getAttachmentEncodedDataForUnencriptedFile(imageFile.path)!!

        // refreshView reads these values back: getPath and keyMaterial feed
        // loadImageWithPlaceholder. They must therefore be set before the refresh below.
        this.accountDetailsController.setMimeType("image/jpeg")
        this.accountDetailsController.setKeyMaterial(Utils.base64Encode(attachmentInfo.keyMaterial))
        this.accountDetailsController.setPath(attachmentInfo.path)
        refreshView()

        val contactsAgent = CsgProvider.contactsAgent
        if (this.accountDetailsController is GroupDetailController) {
            // For a group the job carries the group id taken at construction; otherwise null.
            CsgSendProfilePictureJob(attachmentInfo.path, attachmentInfo.keyMaterial, contactsAgent, groupId).startUpload()
        } else {
            CsgSendProfilePictureJob(attachmentInfo.path, attachmentInfo.keyMaterial, contactsAgent, null).startUpload()
        }
    }

    fun pickImage() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setType("image/*")
        intent.putExtra(Intent.EXTRA_MIME_TYPES, FileConstant.imageMimeTypes)
        // Sets the PIN lock manager to suppress its next lock before leaving for the picker.
        CsgProvider.pinLockManager.suppressNextLock = true
        this.fragment.startActivityForResult(intent, 810)
    }

    fun refreshView() {
        val path = this.accountDetailsController.getPath()
        val keyMaterial = this.accountDetailsController.keyMaterial
        val displayName = this.accountDetailsController.getDisplayName()

        // The background colour and initial are reset first, then loadImage receives the stored
        // path, key material and both views.
        this.fragment.profilePictureView.setImageResource(R.color.profile_picture_background)
        this.fragment.profileInitialView.setText(Utils.getFirstLetter(displayName))
        CsgViewUtils.loadImage(
            this.fragment.requireView(),
            path,
            keyMaterial,
            this.fragment.profilePictureView,
            this.fragment.profileInitialView
        )
    }
}
