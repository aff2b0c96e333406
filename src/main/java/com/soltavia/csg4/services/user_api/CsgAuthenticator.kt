package com.soltavia.csg4.services.user_api

/**
 * Signs the user in on a server. A refusal or a transport failure reaches UserApiImpl's error
 * listeners; [onSuccess] runs once the user's profile has arrived, [onFailure] when it could not
 * be fetched.
 */
interface CsgAuthenticator {
    fun singIn(username: String, password: String, serverUrl: String, onSuccess: () -> Unit, onFailure: () -> Unit)
}
