/*
 * Prepares and encrypts a video attachment for sending. send() first stores a mini-kind thumbnail
 * as JPEG data and saves it. It then transcodes the video and encrypts whichever of the original
 * and transcoded files is smaller. The result is applied to the same persistence object and saved
 * a second time. Both temporary plaintext files are removed afterwards, and a null encryption
 * result ends in an exception.
 */
package com.soltavia.csg4.services.messaging.send.request

import android.media.ThumbnailUtils
import android.provider.MediaStore
import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.services.attachment.CsgImageOperations
import com.soltavia.csg4.services.messaging.send.persistence.CsgSendAttachmentPersistence
import com.soltavia.csg4.services.messaging.send.persistence.CsgSendMessagePersistence
import com.soltavia.csg4.services.video_transcoding.CsgVideoTranscoder
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.File

class CsgSendVideoMessageRequest(
  override val persistence: CsgSendAttachmentPersistence
) : KoinComponent, CsgSendMessageRequest {
  private val attachmentService: CsgAttachmentService by inject()
  private val videoTranscoder: CsgVideoTranscoder by inject()
  private val imageOperations: CsgImageOperations by inject()

  override val isReady: Boolean
    get() = true

  override suspend fun send() {
    // Returning early when encrypted content already exists means a repeated send does not redo
    // the thumbnail, transcode or encryption work.
    if (persistence.hasEncryptedContent()) {
      return
    }

    val video = persistence.resolveLocalFile()

    val thumbnail = ThumbnailUtils.createVideoThumbnail(video.path, MediaStore.Video.Thumbnails.MINI_KIND)

    // Save thumbnail
    val data = imageOperations.toFlattenedJpeg(thumbnail, false)
    persistence.setThumbnail(data)
    thumbnail?.recycle()
    // Saving here persists the thumbnail on its own, before the transcoding step runs.
    persistence.saveAttachment()

    val transcodedVideo = videoTranscoder.transcode(video.path)
    val videoToSend = pickSmallerFile(video, transcodedVideo)

    val encryptedData = attachmentService.getAttachmentEncodedDataForUnencriptedFile(videoToSend.path)
    persistence.applyDataResult(encryptedData)
    persistence.saveAttachment()

    // Delete transcoded file
    transcodedVideo.delete()

    // The original is deleted only after encryption produced data, so a failed attempt still has
    // its source file.
    if (encryptedData != null) {
      // Delete unencrypted video
      video.delete()
    } else {
      throw Exception("Could not encrypt")
    }
  }

  /**
   * A tie keeps firstFile, and File.length() gives 0 for a missing file. For example, an original
   * of 5000 bytes and a transcode of 3000 bytes returns secondFile.
   */
  fun pickSmallerFile(firstFile: File, secondFile: File): File {
    return if (firstFile.length() <= secondFile.length()) {
      ViewGroupUtilsApi14.logDebug(this, "Transcoded video is bigger than original")
      firstFile
    } else {
      secondFile
    }
  }
}
