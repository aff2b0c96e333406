package com.soltavia.csg4.services.user_api

import com.android.volley.Response
import com.prireto.sc3.profile.UserProfileUpdater
import com.prireto.sc3.utils.Utils
import com.prireto.sc3.webservices.user.UserApiResponses.Responses
import com.prireto.sc3.webservices.user.structs.UserAPISignIn
import com.prireto.sc3.webservices.user.structs.UserAPISignUp
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import com.soltavia.csg4.services.database.DBManager
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage

/**
 * Sign-in and sign-up against the server the user chose. A sign-in that the server accepts keeps
 * the account's ids, opens the account's database (made, with the device's keys, on the first
 * sign-in here), then fetches the profile.
 */
class CsgAuthenticatorImpl : CsgAuthenticator {

    private val userApi: UserApiImpl
        get() = CsgProvider.userApi as UserApiImpl

    /** The crypto core's type and version, as the server keeps them with the device. */
    private fun core() = arrayOf("score", (CsgProvider.cryptoService as CryptoServiceImpl).cryptoCore.version)

    override fun singIn(username: String, password: String, serverUrl: String, onSuccess: () -> Unit, onFailure: () -> Unit) {
        userApi.signIn(UserAPISignIn(null, core(), username, password), serverUrl, Response.Listener { response ->
            if (response.getCode() != Responses.SUCCESS_LOGIN_SUCCESS) {
                userApi.notifySignInError(response.getCode())
                return@Listener
            }
            GlobalStorage.setString(GlobalKey.API_URL, serverUrl)
            GlobalStorage.setString(GlobalKey.USERNAME, username)
            PrivateStorage.putString(PrivateKey.USER_EMAIL, username)
            PrivateStorage.putString(PrivateKey.USER_UID, response.uid)
            PrivateStorage.putString(PrivateKey.USER_DID, response.did)
            PrivateStorage.putString(PrivateKey.USER_SIGNALLING_TOKEN, response.signalling_token)
            PrivateStorage.putString(PrivateKey.SWITCH_URL, response.switch_address)
            if (!DBManager.tryOpen(username, serverUrl) && !DBManager.verifyAndOpen(username, serverUrl, response.uid)) {
                DBManager.createDatabase(username, serverUrl, response.uid)
                CsgProvider.userCryptoDetails.run {
                    if (publicKey == null) loadCryptoDetails()
                    saveToDatabase()
                }
            }
            UserProfileUpdater().apply {
                successCallback = Runnable(onSuccess)
                failureCallback = Runnable(onFailure)
            }.sendRequest()
        })
    }

    /**
     * Sends the new account with the key generated for it; the password goes as the same hash a
     * sign-in sends. The reply reaches UserApiImpl's sign-up events through UserAPI.
     */
    fun signUp(firstName: String, lastName: String, account: String, password: String, serverUrl: String) {
        val hash = Utils.sha256(password)
        val fingerprint = CsgProvider.userCryptoDetails.computePublicKeyString()
        userApi.signUp(UserAPISignUp(fingerprint, core(), account, Utils.toHex(hash, 0, hash.size), firstName, lastName), serverUrl)
    }
}
