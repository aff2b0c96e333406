/*
 * Builds a JSON-ready description of a stored message attachment from a DbAttachment. The
 * constructor copies the URI, MIME type, key material and auth token directly. It derives the file
 * size, file name and thumbnail with fallbacks, so lookups that fail leave 0 or an empty string
 * instead of throwing. It also converts the voice-note duration from milliseconds to whole
 * seconds, truncating, so 2500 ms gives 2. The SerializedName annotations fix the JSON keys Gson
 * uses for each field.
 */
package com.prireto.sc3.attachments;

import android.graphics.BitmapFactory;
import android.net.Uri;

import com.soltavia.csg4.utils.CsgFileUtils;
import com.soltavia.csg4.utils.CsgMediaUtils;
import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.storage.dao.DbAttachment;
import com.prireto.sc3.utils.Utils;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to hold message attachment information
 */
public class AttachmentMetadata
{
    @SerializedName("uri")
    public String uri;

    @SerializedName("type")
    public String type;

    @SerializedName("thumbnail")
    public String thumbnail;

    @SerializedName("filesize")
    public long fileSize;

    @SerializedName("b64key")
    public String b64Key;

    @SerializedName("token")
    public String token;

    @SerializedName("filename")
    public String fileName;

    @SerializedName("duration")
    public long duration;

    /**
     * Creates an AttachmentMetadata object from a DbAttachment
     *
     * @param dbAttachment source data
     */
    public AttachmentMetadata(DbAttachment dbAttachment)
    {
        //Get the desired data
        this.uri = dbAttachment.uri;
        this.type = dbAttachment.mimeType;

        // A positive stored size wins; otherwise the length of the file at path is read if that
        // file exists, and any other case or error leaves 0. E.g. a stored size of 0 with an
        // existing 1,024-byte file gives 1024.
        long fileSize = 0;
        try
        {
            if(dbAttachment.fileSize != null && dbAttachment.fileSize > 0)
            {
                //Use the stored size when there is one
                fileSize = dbAttachment.fileSize;
            }
            else if (dbAttachment.path != null && !dbAttachment.path.trim().isEmpty() &&
                     dbAttachment.path != null && !dbAttachment.path.trim().isEmpty())
            {
                File attachmentFile = new File(dbAttachment.path);
                if(attachmentFile.exists())
                    fileSize = attachmentFile.length();
            }
        }
        catch (Exception ex)
        {
            Logger.logMessage("AttachmentMetadata", String.format("Unable to get attachment filesize. %s", ex.getMessage()));
        }

        this.fileSize = fileSize;

        this.b64Key = dbAttachment.keyMaterial;
        this.token = dbAttachment.authToken;

        // Defaults to an empty string, which stays when neither the stored name nor the path gives
        // one or the lookup throws.
        String fileName = "";
        try
        {
            //Prefer the stored file name; for a local file fall back to the name from its path.
            if (dbAttachment.filename != null && !dbAttachment.filename.trim().isEmpty())
            {
                fileName = dbAttachment.filename.trim();
            }
            else if(dbAttachment.path != null && !dbAttachment.path.trim().isEmpty())
            {
                //If it is null, then grab the file name from the local file path
                fileName = CsgFileUtils.getFileName(Uri.parse(dbAttachment.path));
            }
        }
        catch (Exception ex)
        {
            Logger.logMessage("AttachmentMetadata", String.format("Unable to get attachment filename. %s", ex.getMessage()));
        }

        this.fileName = fileName;

        // The stored thumbnail bytes are decoded to a bitmap, re-encoded by CsgMediaUtils and then
        // base64-encoded into a string.
        if (dbAttachment.thumbnail != null)
        {
            this.thumbnail = Utils.base64Encode(CsgMediaUtils.encodeBitmap(BitmapFactory.decodeByteArray(dbAttachment.thumbnail, 0, dbAttachment.thumbnail.length), true));
        }
        else
        {
            this.thumbnail = ""; //Empty for proper serialization
        }


        //Get duration from ms to S
        this.duration = TimeUnit.MILLISECONDS.toSeconds(dbAttachment.voiceNoteDuration);
    }

    /**
     * Each getter returns its field as set by the constructor; because the fields are public, the
     * result also reflects any later direct assignment.
     */
    public String getUri()
    {
        return uri;
    }

    public String getType()
    {
        return type;
    }

    public long getFileSize()
    {
        return fileSize;
    }

    public String getB64Key()
    {
        return b64Key;
    }

    public String getToken()
    {
        return token;
    }

    public String getFileName()
    {
        return fileName;
    }

    public long getDuration()
    {
        return duration;
    }

    public String getThumbnail()
    {
        return thumbnail;
    }


}
