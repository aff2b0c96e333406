/*
 * Holds one message attachment's metadata and thumbnail, and moves it across Android Parcels.
 * writeToParcel writes a leading marker and then each field in a fixed order, and CREATOR reads
 * the same sequence back into a new instance, so both lists must change together.
 */
package com.soltavia.csg4.services.attachment

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.prireto.sc3.commons.Reflective
import com.prireto.sc3.modules.messaging.MessageType

@SuppressLint("ParcelCreator")
class CsgAttachment() : Parcelable, Reflective {
    var authToken: String? = null
    /**
     * Nullable and written with writeValue, so a null size comes back as null rather than 0.
     */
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
     * Recomputed on each access from filename and mimeType, so it follows later changes to either.
     */
    val attachmentType: MessageType
        get() = MessageType.getAttachmentType(filename, mimeType)

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents() = 0

    /**
     * The marker 1 and then every field, in the order createFromParcel reads them back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
        parcel.writeString(authToken)
        parcel.writeValue(fileSize)
        parcel.writeString(guid)
        parcel.writeLong(id)
        parcel.writeFloat(imageQuality)
        // Booleans travel as an int, and createFromParcel treats only 1 as true.
        parcel.writeInt(if (incoming) 1 else 0)
        parcel.writeString(keyMaterial)
        parcel.writeString(mimeType)
        parcel.writeString(filename)
        parcel.writeString(path)
        parcel.writeInt(status)
        // A null thumbnail is written as a null array, and createByteArray returns null for it on
        // the way back.
        parcel.writeByteArray(thumbnail)
        parcel.writeString(uri)
        parcel.writeInt(voiceNoteDuration)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CsgAttachment> {
            override fun createFromParcel(parcel: Parcel): CsgAttachment? {
                // A nonzero marker gives the attachment that was written; 0 gives null.
                if (parcel.readInt() == 0) return null
                return CsgAttachment().apply {
                    authToken = parcel.readString()
                    // readValue returns the boxed Long written by writeValue, or null if null was
                    // written.
                    fileSize = parcel.readValue(null) as Long?
                    guid = parcel.readString()
                    id = parcel.readLong()
                    imageQuality = parcel.readFloat()
                    incoming = parcel.readInt() == 1
                    keyMaterial = parcel.readString()
                    // The !! relies on writeToParcel having written the non-null mimeType and
                    // filename fields at these positions.
                    mimeType = parcel.readString()!!
                    filename = parcel.readString()!!
                    path = parcel.readString()
                    status = parcel.readInt()
                    thumbnail = parcel.createByteArray()
                    uri = parcel.readString()
                    voiceNoteDuration = parcel.readInt()
                }
            }

            override fun newArray(size: Int): Array<CsgAttachment?> {
                return arrayOfNulls(size)
            }
        }
    }
}
