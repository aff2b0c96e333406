/*
 * Maps one backed-up attachment entry to and from JSON through Gson's SerializedName keys.
 * contactId is marked transient, so it is left out of the JSON and must be supplied by the code
 * that builds the object. The raw timestamp fields are kept as read, and the computed date
 * properties turn them into Date values on every access. timestamp then picks the received or sent
 * date by direction, and isValid builds on those dates. equals, hashCode and toString all cover
 * every constructor property, contactId included.
 */
package com.soltavia.csg4.services.backup.dto

import com.google.gson.annotations.SerializedName
import java.util.Date

class CsgBackupAttachmentDTO(
	@SerializedName("attachment_type") val attachmentType: String? = null,
	@SerializedName("basic_auth_token") val authToken: String? = null,
	@SerializedName("file_name") val fileName: String? = null,
	@SerializedName("file_size") val fileSize: Long? = null,
	@SerializedName("key_material") val keyMaterial: String? = null,
	@SerializedName("remote_uri") val remoteUri: String? = null,
	@SerializedName("thumbnail") var thumbnail: String? = null,
	@SerializedName("guid") val guid: String? = null,
	@SerializedName("message_status") val messageStatus: Int? = null,
	@SerializedName("timestamp_delivered") val timestampDelivered: String? = null,
	@SerializedName("timestamp_read") val timestampRead: String? = null,
	@SerializedName("timestamp_received") val timestampReceived: String? = null,
	@SerializedName("timestamp_sent") val timestampSent: String? = null,
	@SerializedName("timestamp_delivered_v2") val timestampDeliveredV2: Double? = null,
	@SerializedName("timestamp_read_v2") val timestampReadV2: Double? = null,
	@SerializedName("timestamp_received_v2") val timestampReceivedV2: Double? = null,
	@SerializedName("timestamp_sent_v2") val timestampSentV2: Double? = null,
	@SerializedName("origin_uid") val originUid: String? = null,
	@SerializedName("incoming") val incoming: Boolean? = null,

	@Transient val contactId: Long
) {
	// Timestamps are seconds since the epoch; the v2 value wins over the legacy string, and 0 means unset.
	val deliveredDate: Date?
		get() = (timestampDeliveredV2 ?: timestampDelivered?.toDouble())?.takeIf { it != 0.0 }?.let { Date((it * 1000).toLong()) }

	/**
	 * Same conversion as deliveredDate: the elvis falls back to the legacy string only when the v2
	 * value is null, so a v2 of 0.0 yields null even if the string holds a number. For example,
	 * 1.5 seconds becomes Date(1500), and toLong drops any leftover fraction of a millisecond.
	 */
	val readDate: Date?
		get() = (timestampReadV2 ?: timestampRead?.toDouble())?.takeIf { it != 0.0 }?.let { Date((it * 1000).toLong()) }

	val receivedDate: Date?
		get() = (timestampReceivedV2 ?: timestampReceived?.toDouble())?.takeIf { it != 0.0 }?.let { Date((it * 1000).toLong()) }

	val sentDate: Date?
		get() = (timestampSentV2 ?: timestampSent?.toDouble())?.takeIf { it != 0.0 }?.let { Date((it * 1000).toLong()) }

	/**
	 * Only incoming == true selects the received date; false and null both fall through to the
	 * sent date.
	 */
	val timestamp: Date?
		get() = if (incoming == true) receivedDate else sentDate

	/**
	 * Requires seven fields to be non-null, while fileName, fileSize, thumbnail, originUid and the
	 * delivered and read times may be absent. Because incoming must then be true or false, exactly
	 * one of the last two clauses applies: an outgoing entry with no sent time is invalid even if
	 * its received time is set.
	 */
	val isValid: Boolean
		get() = arrayOf<Any?>(
			attachmentType,
			authToken,
			keyMaterial,
			guid,
			messageStatus,
			incoming,
			remoteUri
		).all { it != null } && (incoming != true || receivedDate != null) && (incoming == true || sentDate != null)

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is CsgBackupAttachmentDTO) return false

		return attachmentType == other.attachmentType && authToken == other.authToken && fileName == other.fileName && fileSize == other.fileSize && keyMaterial == other.keyMaterial && remoteUri == other.remoteUri && thumbnail == other.thumbnail && guid == other.guid && messageStatus == other.messageStatus && timestampDelivered == other.timestampDelivered && timestampRead == other.timestampRead && timestampReceived == other.timestampReceived && timestampSent == other.timestampSent && timestampDeliveredV2 == other.timestampDeliveredV2 && timestampReadV2 == other.timestampReadV2 && timestampReceivedV2 == other.timestampReceivedV2 && timestampSentV2 == other.timestampSentV2 && originUid == other.originUid && incoming == other.incoming && contactId == other.contactId
	}

	/**
	 * Mirrors equals field by field so the two stay consistent. thumbnail is the only var, so
	 * changing it after the object is put in a hash-based collection changes this value.
	 */
	override fun hashCode(): Int {
		var result = attachmentType?.hashCode() ?: 0
		result = 31 * result + (authToken?.hashCode() ?: 0)
		result = 31 * result + (fileName?.hashCode() ?: 0)
		result = 31 * result + (fileSize?.hashCode() ?: 0)
		result = 31 * result + (keyMaterial?.hashCode() ?: 0)
		result = 31 * result + (remoteUri?.hashCode() ?: 0)
		result = 31 * result + (thumbnail?.hashCode() ?: 0)
		result = 31 * result + (guid?.hashCode() ?: 0)
		result = 31 * result + (messageStatus?.hashCode() ?: 0)
		result = 31 * result + (timestampDelivered?.hashCode() ?: 0)
		result = 31 * result + (timestampRead?.hashCode() ?: 0)
		result = 31 * result + (timestampReceived?.hashCode() ?: 0)
		result = 31 * result + (timestampSent?.hashCode() ?: 0)
		result = 31 * result + (timestampDeliveredV2?.hashCode() ?: 0)
		result = 31 * result + (timestampReadV2?.hashCode() ?: 0)
		result = 31 * result + (timestampReceivedV2?.hashCode() ?: 0)
		result = 31 * result + (timestampSentV2?.hashCode() ?: 0)
		result = 31 * result + (originUid?.hashCode() ?: 0)
		result = 31 * result + (incoming?.hashCode() ?: 0)
		result = 31 * result + contactId.hashCode()
		return result
	}

	/**
	 * Some labels differ from the property names: attachmentType prints as mimeType, fileName as
	 * filename and remoteUri as uri.
	 */
	override fun toString(): String {
		return "CsgBackupAttachmentDTO(" +
				"mimeType=" + attachmentType + ", " +
				"authToken=" + authToken + ", " +
				"filename=" + fileName + ", " +
				"fileSize=" + fileSize + ", " +
				"keyMaterial=" + keyMaterial + ", " +
				"uri=" + remoteUri + ", " +
				"thumbnail=" + thumbnail + ", " +
				"guid=" + guid + ", " +
				"messageStatus=" + messageStatus + ", " +
				"timestampDelivered=" + timestampDelivered + ", " +
				"timestampRead=" + timestampRead + ", " +
				"timestampReceived=" + timestampReceived + ", " +
				"timestampSent=" + timestampSent + ", " +
				"timestampDeliveredV2=" + timestampDeliveredV2 + ", " +
				"timestampReadV2=" + timestampReadV2 + ", " +
				"timestampReceivedV2=" + timestampReceivedV2 + ", " +
				"timestampSentV2=" + timestampSentV2 + ", " +
				"originUid=" + originUid + ", " +
				"incoming=" + incoming + ", " +
				"contactId=" + contactId +
				")"
	}
}
