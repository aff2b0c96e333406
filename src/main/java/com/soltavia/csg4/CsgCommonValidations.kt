package com.soltavia.csg4

import android.Manifest
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.services.connection.CsgConnectionController
import com.soltavia.csg4.services.permission.CsgPermissionsService
import com.soltavia.csg4.utils.CsgStringProvider

/**
 * Checks that several screens make before they act. Written here: the call checks and messaging's
 * mediaOperations; validateOpen belongs to messaging.
 */
class CsgCommonValidations(
    val stringProvider: CsgStringProvider,
    private val connectionController: CsgConnectionController,
    private val permissionsService: CsgPermissionsService,
    private val commonStrings: CsgCommonStrings
) {

    class CallValidation(val canStart: Boolean, val message: String)

    /** The media checks the messaging screen makes before a download. */
    val mediaOperations: CsgMediaOperations
        get() = com.prireto.sc3.utils.ArchiverUtils.getKoin().get()

    /** A call is placed or answered only while connected and with the microphone, asked for here. */
    suspend fun canStartCall(): CallValidation = when {
        !connectionController.isConnected ->
            CallValidation(false, commonStrings.getConnectionStateText(connectionController.currentState()))
        !permissionsService.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO)) ->
            CallValidation(false, stringProvider.getString(R.string.permission_denied_microphone))
        else -> CallValidation(true, "")
    }
}
