package com.soltavia.csg4.services.user_details

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.soltavia.csg4.storage.CsgPrivateStorage
import com.soltavia.csg4.storage.PrivateKey
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The signed-in user's details, read from the private settings that sign-in and the profile
 * update store.
 */
class UserDetailsImpl : CsgUserDetails, KoinComponent {

    val context: Context by inject()
    val privateStorage: CsgPrivateStorage by inject()
    val gson = Gson()

    /** Told of every certificate error that a request to the server meets. */
    val listeners: MutableList<(Boolean) -> Unit> = mutableListOf()

    val sslCertError: MutableLiveData<Boolean> = object : MutableLiveData<Boolean>() {
        override fun setValue(value: Boolean?) {
            super.setValue(value)
            listeners.toList().forEach { it(value == true) }
        }
    }

    /** Set once the profile has been fetched after sign-in. */
    val profileReceived = MutableLiveData<Boolean>()

    override val uid: String
        get() = privateStorage.getString(PrivateKey.USER_UID)

    val deviceId: String
        get() = privateStorage.getString(PrivateKey.USER_DID)

    /** The user's aliases (e-mail addresses), as the profile gave them. */
    fun getAliases(): Array<String> =
        gson.fromJson(privateStorage.getString(PrivateKey.ALIAS_LIST), Array<String>::class.java) ?: arrayOf()

    /** A PIN is required when the server enforces the PIN lock for this account. */
    fun isPinLockEnabled(): Boolean = privateStorage.getBoolean(PrivateKey.PIN_LOCK_ENFORCED)

    override fun isEnabled(key: CsgUserDetailsKey): Boolean = privateStorage.getBoolean(key.key)
}
