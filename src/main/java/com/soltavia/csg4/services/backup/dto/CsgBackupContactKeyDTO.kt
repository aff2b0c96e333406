/*
 * Carries one key stored for a contact in a backup. contactId is transient, so it comes from the
 * code that builds the object rather than from the JSON.
 */
package com.soltavia.csg4.services.backup.dto

import com.google.gson.annotations.SerializedName

class CsgBackupContactKeyDTO(
	@SerializedName("data") val keyData: String?,
	@SerializedName("core_identifier") val coreIdentifier: String?,
	@SerializedName("core_version") val coreVersion: String?,

	@Transient val contactId: Long
) {
	/**
	 * All three JSON fields must be present; contactId is a non-null Long and needs no check.
	 */
	val isValid: Boolean
		get() = keyData != null && coreIdentifier != null && coreVersion != null

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is CsgBackupContactKeyDTO) return false

		return keyData == other.keyData && coreIdentifier == other.coreIdentifier && coreVersion == other.coreVersion && contactId == other.contactId
	}

	override fun hashCode(): Int {
		var result = keyData?.hashCode() ?: 0
		result = 31 * result + (coreIdentifier?.hashCode() ?: 0)
		result = 31 * result + (coreVersion?.hashCode() ?: 0)
		result = 31 * result + contactId.hashCode()
		return result
	}

	/**
	 * keyData prints under the label key.
	 */
	override fun toString(): String {
		return "CsgBackupContactKeyDTO(" +
				"key=" + keyData + ", " +
				"coreIdentifier=" + coreIdentifier + ", " +
				"coreVersion=" + coreVersion + ", " +
				"contactId=" + contactId +
				")"
	}
}
