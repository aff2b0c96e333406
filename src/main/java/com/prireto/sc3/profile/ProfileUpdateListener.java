/*
 * Declares the Gson models for the profile reply parsed in ProfileUpdateApiRequest:
 * ProfileResponseModel for the whole body, which holds arrays of support contacts, gateway users,
 * archiver users and Device entries.
 */
package com.prireto.sc3.profile;

import com.soltavia.csg4.services.support.CsgSupportContact;
import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.entities.ArchiverUser;
import com.prireto.sc3.groups.model.EcsGatewayUserModel;

public interface ProfileUpdateListener {

    /**
     * Classes declared in an interface are implicitly public and static, so Gson can create them
     * without an enclosing instance; note that the archiver_user key maps to an array.
     */
    class ProfileResponseModel {
        @SerializedName("last_modified")
        public long lastModified;
        @SerializedName("uri")
        public String uri;
        @SerializedName("first_name")
        public String firstName;
        @SerializedName("default_caller_id")
        public String defaultCallerId;
        @SerializedName("last_name")
        public String lastName;
        @SerializedName("aliases")
        public String[] aliases;
        @SerializedName("support_contacts")
        public CsgSupportContact[] supportContacts;
        @SerializedName("ecs_gateway_users")
        public EcsGatewayUserModel[] ecsGatewayUsers;
        @SerializedName("archiver_user")
        public ArchiverUser[] archiverUsers;
        @SerializedName("devices")
        public Device[] devices;
    }

    class Device {
        @SerializedName("device_os_id")
        public int deviceOsId;
        @SerializedName("device_os_version")
        public String deviceOsVersion;
        /**
         * Timestamps arrive as JSON numbers read into longs, and a missing key leaves 0.
         */
        @SerializedName("date_created")
        public long dateCreated;
        @SerializedName("device_name")
        public String deviceName;
        @SerializedName("device_app_version")
        public String deviceAppVersion;
        @SerializedName("last_registered")
        public long lastRegistered;
        @SerializedName("device_language")
        public String deviceLanguage;
    }
}
