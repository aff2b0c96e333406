/*
 * Body for a profile update. It carries the credential and device fields from UserAPIStruct, plus
 * the names, URI, default caller id and aliases. It also adds the stored user uid, which
 * UserAPIRequestSendProfileUpdate reads for its query parameter.
 */
package com.prireto.sc3.webservices.user.structs;

import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;
import com.google.gson.annotations.SerializedName;

public class UserAPIProfileUpdate extends UserAPIStruct {
	
	@SerializedName("first_name")
	public String first_name;
	
	@SerializedName("last_name")
	public String last_name;
	
	@SerializedName("uri")
	public String uri;
	
	@SerializedName("default_caller_id")
	public String default_caller_id;

	/**
	 * The array is assigned as given, not copied, so later changes made by the caller show up in
	 * the serialized body.
	 */
	@SerializedName("aliases")
	public String[] aliases;	
	
	@SerializedName("uid")
	public String uid;
	
	public UserAPIProfileUpdate(String fingerprint, String[] core, String email, String password, String first_name, String last_name, String uri, String default_caller_id, String[] aliases) {
		super(fingerprint, core, email, password);
		
		this.first_name = first_name;
		this.last_name = last_name;
		this.uri = uri;
		this.default_caller_id = default_caller_id;
		this.aliases = aliases;
		
		// The uid is not a constructor argument. It is read from PrivateStorage once at
		// construction, so a later change to the stored value does not reach an existing object.
		uid = PrivateStorage.INSTANCE.getString(PrivateKey.USER_UID);
	}

	public String[] getAliases() {
		return aliases;
	}

	public String getFirst_name() {
		return first_name;
	}

	public String getLast_name() {
		return last_name;
	}

	public String getUid() {
		return uid;
	}

	public String getUri() {
		return uri;
	}

	/**
	 * Setters exist only for aliases, names and URI. default_caller_id and uid change only through
	 * their public fields.
	 */
	public void setAliases(String[] aliases) {
		this.aliases = aliases;
	}

	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}

	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

}
