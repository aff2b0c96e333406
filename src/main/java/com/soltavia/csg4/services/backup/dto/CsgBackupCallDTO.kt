/*
 * Holds one backed-up call record as read by Gson, with contactId transient and supplied by the
 * caller. It derives start and end dates from either the v2 seconds value or the legacy string.
 * isValid depends on those derived dates, and equals, hashCode and toString cover all seven
 * constructor properties.
 */
package com.soltavia.csg4.services.backup.dto

import com.google.gson.annotations.SerializedName
import java.util.Date

class CsgBackupCallDTO(
	@SerializedName("result") val result: Int?,
	@SerializedName("timestamp_started") val timestampStarted: String?,
	@SerializedName("timestamp_ended") val timestampEnded: String?,
	@SerializedName("timestamp_started_v2") val timestampStartedV2: Double?,
	@SerializedName("timestamp_ended_v2") val timestampEndedV2: Double?,
	@SerializedName("incoming") val incoming: Boolean?,

	@Transient val contactId: Long
) {
	// Timestamps are seconds since the epoch; the v2 value wins over the legacy string, and 0 means unset.
	val endedDate: Date?
		get() = (timestampEndedV2 ?: timestampEnded?.toDouble())?.takeIf { it != 0.0 }?.let { Date((it * 1000).toLong()) }

	val startedDate: Date?
		get() = (timestampStartedV2 ?: timestampStarted?.toDouble())?.takeIf { it != 0.0 }?.let { Date((it * 1000).toLong()) }

	/**
	 * The result code is not required; a zero start or end time counts as missing and makes the
	 * call invalid.
	 */
	val isValid: Boolean
		get() = incoming != null && startedDate != null && endedDate != null

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is CsgBackupCallDTO) return false

		return result == other.result && timestampStarted == other.timestampStarted && timestampEnded == other.timestampEnded && timestampStartedV2 == other.timestampStartedV2 && timestampEndedV2 == other.timestampEndedV2 && incoming == other.incoming && contactId == other.contactId
	}

	/**
	 * The accumulator is named result1 because result already names the call's result property.
	 */
	override fun hashCode(): Int {
		var result1 = result?.hashCode() ?: 0
		result1 = 31 * result1 + (timestampStarted?.hashCode() ?: 0)
		result1 = 31 * result1 + (timestampEnded?.hashCode() ?: 0)
		result1 = 31 * result1 + (timestampStartedV2?.hashCode() ?: 0)
		result1 = 31 * result1 + (timestampEndedV2?.hashCode() ?: 0)
		result1 = 31 * result1 + (incoming?.hashCode() ?: 0)
		result1 = 31 * result1 + contactId.hashCode()
		return result1
	}

	override fun toString(): String {
		return "CsgBackupCallDTO(" +
				"result=" + result + ", " +
				"timestampStarted=" + timestampStarted + ", " +
				"timestampEnded=" + timestampEnded + ", " +
				"timestampStartedV2=" + timestampStartedV2 + ", " +
				"timestampEndedV2=" + timestampEndedV2 + ", " +
				"incoming=" + incoming + ", " +
				"contactId=" + contactId +
				")"
	}
}
