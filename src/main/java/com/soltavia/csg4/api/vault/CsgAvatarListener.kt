/*
 * Avatar retrieval callbacks: a start notice, success with file name, bytes and vault id, or an
 * error code.
 */
package com.soltavia.csg4.api.vault

/**
 * Listener for avatar retrieval events.
 */
interface CsgAvatarListener {
    fun onStart()

    fun onSuccess(
        avatarId: String,
        fileName: String,
        content: ByteArray,
        vaultId: String,
    )

    fun onError(
        avatarId: String,
        errorCode: String,
    )
}
