/*
 * Uploads an encrypted profile picture to the vault in two HTTP steps on a background coroutine.
 * startUpload builds a slot request from the current user and device and POSTs it as JSON to the
 * vault slot URL. It parses the reply for an upload uri and token, reads the encrypted file, and
 * PUTs its bytes to that uri before calling the avatar listener with the uri and token. Each
 * failing step logs through failWith and returns from the coroutine early, so later steps never
 * run.
 */
package com.soltavia.csg4.api.vault

import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgDispatchersImpl
import com.soltavia.csg4.api.base.CsgHttpMethod
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.user_details.UserDetailsImpl
import com.google.gson.Gson
import com.prireto.sc3.logging.Logger
import java.io.File
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgSendProfilePictureJob(
    private val encryptedFilePath: String,
    private val keyMaterial: ByteArray,
    private val avatarListener: CsgAvatarListener,
    private val avatarKey: String?
): CoroutineScope, KoinComponent {
    private val dispatchers: CsgDispatchers by inject()

    /**
     * launch in startUpload() uses this default dispatcher and a fresh Job, so its coroutine is a child of
     * that Job.
     */
    override val coroutineContext: CoroutineContext = (dispatchers as CsgDispatchersImpl).default + Job()

    private val job = Job()

    private val vaultClient: CsgVaultClient = CsgProvider.vaultClient
    private var gson: Gson = Gson()

    /**
     * Each call makes a new random id and stamps date with the current time in seconds, so
     * 1700000000500 ms becomes 1700000000.5; the ttl works out to 31536000 seconds.
     */
    fun getVaultObject(): CsgSlotRequestDTO {
        return CsgSlotRequestDTO(
            uid = (CsgProvider.userDetails as UserDetailsImpl).uid,
            did = (CsgProvider.userDetails as UserDetailsImpl).deviceId,
            ttl = 365.0 * 24.0 * 60.0*60.0, // 1 year
            date = System.currentTimeMillis().toDouble() / 1000,
            id = UUID.randomUUID().toString()
        )
    }

    // Requests an upload slot from the vault, uploads the encrypted file to it and reports the result.
    fun startUpload() {
        launch {
            val json = gson.toJson(getVaultObject()).toByteArray()

            val slotResponse: CsgSlotResponseDTO
            val responseStr = try {
                vaultClient.request(CsgHttpMethod.POST, CsgProvider.urlProvider.vaultSlotUrl, json)
            } catch (e: Exception) {
                failWith("Spot request failed")
                return@launch
            }
            // Gson leaves fields missing from the reply at null, which the uri and token check
            // below catches before the PUT.
            slotResponse = gson.fromJson(responseStr, CsgSlotResponseDTO::class.java)

            val file = try {
                // The whole file is read into memory only after the slot has been granted, so a
                // read failure leaves the requested slot unused.
                File(encryptedFilePath).readBytes()
            } catch (e: Exception) {
                failWith("Reading encrypted file failed")
                return@launch
            }

            val uri = slotResponse.uri
            val token = slotResponse.token
            if (uri == null || token == null) {
                failWith("SpotRequest is invalid: token or uri is null")
                return@launch
            }
            try {
                vaultClient.request(CsgHttpMethod.PUT, uri, file)
            } catch (e: Exception) {
                failWith("Upload request failed" )
                return@launch
            }
            if(avatarKey == null){
                avatarListener.onError(
                    uri,
                    token
                )
            }else{
                avatarListener.onSuccess(
                    uri,
                    token,
                    keyMaterial,
                    avatarKey
                )
            }
        }
    }

    /**
     * Logs which step failed under this class's simple name before notifying the listener.
     */
    private fun failWith(logMessage: String) {
        Logger.logMessage(
            CsgSendProfilePictureJob::class.java.simpleName,
            "Attachment upload failed: $logMessage"
        )
        avatarListener.onStart()
    }
}
