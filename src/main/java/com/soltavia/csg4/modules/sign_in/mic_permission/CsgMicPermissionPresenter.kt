/*
 * Runs the microphone permission request off the main thread and reports the outcome through the
 * parameters that the activity observes. Each call to requestMicPermission launches a coroutine
 * that asks the permission service for RECORD_AUDIO. It then posts either a finish event or the
 * localized denial text.
 */
package com.soltavia.csg4.modules.sign_in.mic_permission

import android.Manifest
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.services.permission.CsgPermissionsService
import com.prireto.sc3.utils.ArchiverUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.koin.core.KoinComponent
import org.koin.core.inject
import kotlin.coroutines.CoroutineContext

class CsgMicPermissionPresenter : CsgPresenter<CsgMicPermissionParameters>(),
    CoroutineScope,
    KoinComponent {

    private val dispatchers: CsgDispatchers by inject()
    private val job = Job()
    /**
     * Coroutines run on the injected IO dispatcher, tied to this presenter's job.
     */
    override val coroutineContext: CoroutineContext = dispatchers.io + job

    private val p = CsgMicPermissionParameters()
    private val permissionService: CsgPermissionsService by inject()

    override fun attach(observer: CsgObserver<CsgMicPermissionParameters>) { p.observer = observer }
    override fun getParameters() = p
    override fun getKoin(): Koin = ArchiverUtils.getKoin()

    fun requestMicPermission() = launch {
        if (permissionService.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO))) {
            // postValue is used because this code runs on the IO dispatcher, not on the main
            // thread.
            p.finishEvent.postValue(Unit)
        } else {
            p.errorMessageEvent.postValue(com.prireto.sc3.MainApplication.appContext.getString(com.cellcrypt.voicecypherultra.R.string.permission_denied_microphone))
        }
    }
}
