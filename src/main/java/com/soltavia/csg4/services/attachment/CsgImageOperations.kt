/*
 * Loads, scales, rotates, flattens and saves images for attachments. loadScaledBitmap reads all
 * bytes from a content URI once, decodes and shrinks them, then parses the same bytes again for
 * EXIF orientation and rotates the result. toFlattenedJpeg and encodeBitmap turn a bitmap into
 * JPEG bytes on white. saveTempJpeg and createAttachmentFile pick files in the cached attachments
 * and attachment buffer directories.
 */
package com.soltavia.csg4.services.attachment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.exifinterface.media.ExifInterface
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgPaths
import com.soltavia.csg4.utils.CsgMediaUtils
import com.prireto.sc3.MainApplication
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.sqrt

class CsgImageOperations {
    fun loadScaledBitmap(uri: Uri, scale: Float): Bitmap {
        // The bytes are held in memory because they are decoded once for pixels and parsed again
        // for EXIF. A null stream from openInputStream throws through the !!.
        val bytes = MainApplication.appContext.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        return bytes.toScaledBitmap(scale).rotateByExif(bytes)
    }

    /**
     * Size of a full-quality JPEG encoding in whole kilobytes, rounded down, so 2047 bytes give
     * "1". A null bitmap gives "0".
     */
    fun compressedSizeKb(bitmap: Bitmap?): String = bitmap?.let {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        (baos.size() / 1024).toString()
    } ?: "0"

    /**
     * Any exception while opening or decoding the URI reports false.
     */
    fun isDecodableImage(uri: Uri) = try {
        val `is` = MainApplication.appContext.contentResolver.openInputStream(uri)
        `is`.use {
            BitmapFactory.decodeStream(`is`) != null
        }
    } catch (e: Exception) {
        false
    }

    @Throws(UnreadableBitmapException::class)
    private fun ByteArray?.toScaledBitmap(scale: Float): Bitmap {
        val byteArray = this ?: throw UnreadableBitmapException("Input stream is null")
        val inputBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
                ?: throw UnreadableBitmapException("Could not decode byteArray")
        // scale is an area factor, so each side is multiplied by its square root: scale 0.25 turns
        // 1000x800 into 500x400.
        return Bitmap.createScaledBitmap(inputBitmap,
                Math.round(sqrt(scale.toDouble()) * inputBitmap.width).toInt(),
                Math.round(sqrt(scale.toDouble()) * inputBitmap.height).toInt(),
                false)
    }

    private fun Bitmap.rotateByExif(bytes: ByteArray): Bitmap  {

        var orientation = 0

        try {

            ExifInterface(ByteArrayInputStream(bytes)).also {
                orientation = it.getAttributeInt("Orientation", 0)
            }

        } catch (e: Exception) {
        }

        // A missing or unreadable orientation tag leaves 0 and returns the bitmap unchanged.
        if (orientation == 0) return this

        val matrix = Matrix()

        // EXIF orientations 6, 3 and 8 rotate by 90, 180 and 270 degrees. Any other nonzero value
        // keeps an identity matrix, so only an unrotated copy is made.
        when(orientation) {
            6 -> matrix.postRotate(90.toFloat())
            3 -> matrix.postRotate(180.toFloat())
            8 -> matrix.postRotate(270.toFloat())
        }

        return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
    }

    fun saveTempJpeg(bitmap: Bitmap) = ByteArrayOutputStream().also {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
    }.let { compressedImageBytes ->
        File(CsgPaths.getCachedAttachmentsDir(), "tmp_${System.currentTimeMillis()}.jpg").also {
            it.createNewFile()
        }.also { file ->
            file.writeBytes(compressedImageBytes.toByteArray())
        }
    }

    /**
     * Flattens the bitmap onto a white background so that the alpha information
     * gets thrown out, and encodes it as JPEG.
     *
     * @param bitmap
     *   The original bitmap; null gives null.
     */
    fun toFlattenedJpeg(bitmap: Bitmap?, stripMetadata: Boolean = true): ByteArray? =
        bitmap?.let {
            val filteredBitmap = CsgMediaUtils.processBitmap(it, stripMetadata)

            val flatBitmap = Bitmap.createBitmap(
                    filteredBitmap.width,
                    filteredBitmap.height,
                    filteredBitmap.config
            )

            Canvas(flatBitmap).apply {
                // -0x1 is opaque white with all ARGB bits set. It fills the canvas before the
                // bitmap is drawn over it, so transparent pixels end up white.
                drawColor(-0x1)
                drawBitmap(filteredBitmap, Matrix(), null)
            }

            ByteArrayOutputStream().also {
                flatBitmap.compress(Bitmap.CompressFormat.JPEG, 85, it)
            }.toByteArray()
        }

    /** The bitmap as a thumbnail-sized flattened JPEG; no bytes for a null bitmap. */
    fun encodeBitmap(bitmap: Bitmap?, allowRotate: Boolean): ByteArray = toFlattenedJpeg(bitmap, allowRotate) ?: ByteArray(0)

    fun createAttachmentFile(): File {
        val app = MainApplication.appContext

        // Falls back to "jpg" when MimeTypeMap gives no extension.
        val imageType = MimeTypeMap.getSingleton().getExtensionFromMimeType("jpg") ?: "jpg"

        val prefix = app.getString(R.string.attachments_prefix)
        val format = app.getString(R.string.attachment_prefix_format)
        val image = System.currentTimeMillis()
        // The format string from resources receives prefix, millisecond timestamp and extension in
        // that order.
        val fileName = format.format(prefix, image, imageType)

        return File(CsgPaths.getAttachmentBufferDir(), fileName)
    }
}
