/*
 * Represents a backed-up contact and, through the CsgBackupEndpoint properties it overrides, the
 * lists of keys, attachments, calls, key exchanges and messages nested under it in the JSON. id is
 * transient, so it is absent from the JSON and set by whoever constructs the object, matching the
 * transient contactId on the child DTOs. equals, hashCode and toString reach into those lists, so
 * they walk every nested child.
 */
package com.soltavia.csg4.services.backup.dto

import com.google.gson.annotations.SerializedName

class CsgBackupContactDTO(
	@SerializedName("nickname") val nickname: String? = null,
	@SerializedName("first_name") val firstName: String? = null,
	@SerializedName("last_name") val lastname: String? = null,
	@SerializedName("uid") val uid: String? = null,
	@SerializedName("initial_alias") val initialAlias: String? = null,
	@SerializedName("last_alias") val lastAlias: String? = null,
	@SerializedName("keys") override var keys: List<CsgBackupContactKeyDTO>? = null,
	@SerializedName("attachments") override var attachments: List<CsgBackupAttachmentDTO>? = null,
	@SerializedName("calls") override var calls: List<CsgBackupCallDTO>? = null,
	@SerializedName("key_exchanges") override var keyExchanges: List<CsgBackupKeyExchangeDTO>? = null,
	@SerializedName("messages") override var messages: List<CsgBackupMessageDTO>? = null,

	@Transient override val id: Long,
	@SerializedName("active") val active: Boolean?,
	@SerializedName("favorite") val favorite: Boolean? = null
) : CsgBackupEndpoint {
	/**
	 * Checks only uid and initialAlias; neither the nested lists nor the children's own isValid
	 * are consulted here.
	 */
	val isValid: Boolean
		get() = uid != null && initialAlias != null

	/**
	 * The lists are compared with List equality, which checks children in order using their own
	 * equals, so two contacts with the same children in a different order are unequal.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is CsgBackupContactDTO) return false

		return nickname == other.nickname && firstName == other.firstName && lastname == other.lastname && uid == other.uid && initialAlias == other.initialAlias && lastAlias == other.lastAlias && keys == other.keys && attachments == other.attachments && calls == other.calls && keyExchanges == other.keyExchanges && messages == other.messages && id == other.id && active == other.active && favorite == other.favorite
	}

	/**
	 * The nested lists are vars, so reassigning one after the contact is stored in a hash-based
	 * collection changes this value.
	 */
	override fun hashCode(): Int {
		var result = nickname?.hashCode() ?: 0
		result = 31 * result + (firstName?.hashCode() ?: 0)
		result = 31 * result + (lastname?.hashCode() ?: 0)
		result = 31 * result + (uid?.hashCode() ?: 0)
		result = 31 * result + (initialAlias?.hashCode() ?: 0)
		result = 31 * result + (lastAlias?.hashCode() ?: 0)
		result = 31 * result + (keys?.hashCode() ?: 0)
		result = 31 * result + (attachments?.hashCode() ?: 0)
		result = 31 * result + (calls?.hashCode() ?: 0)
		result = 31 * result + (keyExchanges?.hashCode() ?: 0)
		result = 31 * result + (messages?.hashCode() ?: 0)
		result = 31 * result + id.hashCode()
		result = 31 * result + (active?.hashCode() ?: 0)
		result = 31 * result + (favorite?.hashCode() ?: 0)
		return result
	}

	/**
	 * lastname prints under the label lastName, and each list prints through its children's
	 * toString.
	 */
	override fun toString(): String {
		return "CsgBackupContactDTO(" +
				"nickname=" + nickname + ", " +
				"firstName=" + firstName + ", " +
				"lastName=" + lastname + ", " +
				"uid=" + uid + ", " +
				"initialAlias=" + initialAlias + ", " +
				"lastAlias=" + lastAlias + ", " +
				"keys=" + keys + ", " +
				"attachments=" + attachments + ", " +
				"calls=" + calls + ", " +
				"keyExchanges=" + keyExchanges + ", " +
				"messages=" + messages + ", " +
				"id=" + id + ", " +
				"active=" + active + ", " +
				"favorite=" + favorite +
				")"
	}
}
