package com.soltavia.csg4.services.attachment

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.prireto.sc3.commons.Reflective
import com.prireto.sc3.modules.messaging.MessageType

@SuppressLint("ParcelCreator")
class CsgAttachment() : Parcelable, Reflective {
    var authToken: String? = null
    var fileSize: Long? = 0                   // File size
    var guid: String? = null
    var id: Long = 0
    var imageQuality: Float = 0f
    var incoming: Boolean = false
    var keyMaterial: String? = null
    var mimeType: String = ""                 // MimeType of the file
    var filename: String = ""                 // Filename of the file
    var path: String? = null                  // Path to file
    var status: Int = 0
    var thumbnail: ByteArray? = null
    var uri: String? = null
    var voiceNoteDuration: Int = 0

    /**
     * This is worked out from filename and mimeType on every read.
     */
    val attachmentType: MessageType
        get() = MessageType.getAttachmentType(filename, mimeType)

    override fun describeContents() = 0

    /**
     * Only the marker value 1 is written, and no fields. createFromParcel therefore rebuilds an
     * attachment with default values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CsgAttachment> {
            override fun createFromParcel(parcel: Parcel): CsgAttachment? {
                // A nonzero marker gives a fresh attachment; 0 gives null.
                return if (parcel.readInt() != 0) CsgAttachment() else null
            }

            override fun newArray(size: Int): Array<CsgAttachment?> {
                return arrayOfNulls(size)
            }
        }
    }
}
