/*
 * Gson model of the profile reply. It holds the names, URI, default caller id, aliases and
 * registered devices, plus the code and result inherited from UserAPIResponse. Every field except
 * default_caller_id has a getter.
 */
package com.prireto.sc3.webservices.user.structs;

import com.google.gson.annotations.SerializedName;

public class UserAPIProfileResponse extends UserAPIResponse {

	@SerializedName("uri")
	public String uri = "";

	@SerializedName("first_name")
	public String first_name = "";

	@SerializedName("last_name")
	public String last_name = "";

	@SerializedName("default_caller_id")
	public String default_caller_id = "";

	/**
	 * The default is a one-element array holding an empty string rather than an empty array. When
	 * the reply omits aliases, the length is still 1.
	 */
	@SerializedName("aliases")
	public String[] aliases = {""};

	/**
	 * Same pattern as aliases: the default is one blank Device, not an empty array.
	 */
	@SerializedName("devices")
	public Device[] devices = {new Device()};

	/**
	 * Device is a non-static inner class, so each instance is tied to an enclosing response
	 * object.
	 */
	public class Device {
		@SerializedName("device_name")
		public String device_name = "";

		@SerializedName("device_app_version")
	    public String device_app_version = "";

		@SerializedName("device_os_id")
	    public int device_os_id = 0;

		@SerializedName("device_os_version")
	    public String device_os_version = "";

		@SerializedName("device_language")
		public String device_language = "";

		@SerializedName("date_created")
		public long date_created = 0;

		@SerializedName("last_registered")
		public long last_registered = 0;
	}

    public String[] getAliases() {
        return aliases;
    }

    public Device[] getDevices() {
		return devices;
	}

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getUri() {
        return uri;
    }

}
