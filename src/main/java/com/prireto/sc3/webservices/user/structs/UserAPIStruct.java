/*
 * Common JSON base for the sign-in, sign-up and profile-update bodies. The constructor sets the
 * credentials, and field initializers fill in the device and app details.
 */
package com.prireto.sc3.webservices.user.structs;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public abstract class UserAPIStruct extends BaseUserApiRequest {
	
	@SerializedName("email")
	public String email;
	
	@SerializedName("fingerprint")
	public String fingerprint;
	
	@SerializedName("enc_password")
	public String enc_password = null;
	
	@SerializedName("core")
	public String[] core;
	
	@SerializedName("device_os_id")
	public int device_os_id = 1;
	
	/**
	 * The device fields are read from Build and the default Locale when each object is created.
	 * They reflect the device at that moment.
	 */
	@SerializedName("device_os_version")
	public String device_os_version   = Build.VERSION.RELEASE;
	
	@SerializedName("device_name")
	public String device_name = Build.MODEL;
	
	@SerializedName("device_app_version")
	public String device_app_version  = "3.139.3";

	/**
	 * getLanguage returns only the language code, without the country part.
	 */
	@SerializedName("language")
	public String language = Locale.getDefault().getLanguage();
	
	public UserAPIStruct(String fingerprint, String[] core, String email, String enc_password) {
		this.fingerprint = fingerprint;
		this.core = core;
		this.email = email;
		this.enc_password = enc_password;
	}
	
}
