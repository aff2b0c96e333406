/*
 * Seeds the get-started screen's state from a resource flag and the stored EULA acceptance, opens
 * the EULA document, and records acceptance in CsgGlobalStorage. Storage is injected through Koin,
 * and init reads it immediately, so a CsgGlobalStorage binding must exist before construction.
 */
package com.soltavia.csg4.modules.onboarding

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.storage.CsgGlobalStorage
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.utils.CsgDialogUtils
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgGetStartedPresenter(
    val context: Context
): CsgPresenter<CsgGetStartedParameters>(), KoinComponent {
    private val parameters = CsgGetStartedParameters()
    val globalStorage by inject<CsgGlobalStorage>()

    init {
        val showEulaDialog = context.resources.getBoolean(R.bool.show_eula_dialog)
        val isEulaAccepted = globalStorage.getBoolean(GlobalKey.EULA_ACCEPTED)
        // Example: show_eula_dialog true and no stored acceptance gives true, so the checkbox
        // starts unticked and both buttons disabled; if the flag is false or acceptance is stored,
        // both start true.
        val shouldShowDcMsisdnInput = showEulaDialog && !isEulaAccepted

        // Values are set synchronously here, so they are already in place when the activity's
        // observers register and receive them.
        parameters.licenseTextVisible.value = showEulaDialog
        parameters.checkboxVisible.value = showEulaDialog
        parameters.licenseChecked.value = !shouldShowDcMsisdnInput
        parameters.signInEnabled.value = !shouldShowDcMsisdnInput
    }

    fun openEulaDocument() {
        // The in-app dialog is tried first; any exception falls back to opening the EULA URL with
        // an ACTION_VIEW intent.
        try {
            CsgDialogUtils.displayEulaDialog(context)
        } catch (e: Exception) {
            val docUrl = context.getString(R.string.legal_document_eula_url)
            val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse(docUrl))

            context.startActivity(appIntent)
        }
    }

    override fun getParameters() = parameters

    override fun attach(observer: CsgObserver<CsgGetStartedParameters>) {
        parameters.observer = observer
    }

    fun acceptEula() {
        // Written on every button press, whether or not the checkbox was shown.
        globalStorage.setBoolean(GlobalKey.EULA_ACCEPTED, true)
    }
}
