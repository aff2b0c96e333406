/*
 * Runs the home screen. The presenter keeps one CsgHomeParameters object, sets an intent, dialog
 * builder, subtitle or description on it, and calls notifyObserver so the attached observer can
 * react. onCreate may ask once for a battery-optimization exemption and show an error-reporting
 * dialog once. A listener on the user details shows an unverified-connection dialog. handleIntent
 * stores shared content and opens contact selection, and onActivityResult then sends that content
 * to the chosen contacts on the io dispatcher. detach removes the listener and cancels running
 * coroutines.
 */
package com.soltavia.csg4.modules.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgConversationOperations
import com.soltavia.csg4.CsgMediaOperations
import com.soltavia.csg4.sendMedia
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.contact_select.CsgContactSelectActivity
import com.soltavia.csg4.modules.import_backup.CsgImportBackupActivity
import com.soltavia.csg4.modules.settings.CsgSettingsActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.user_details.UserDetailsImpl
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.soltavia.csg4.utils.CsgDialogUtils
import com.soltavia.csg4.utils.CsgNavigationUtils
import com.soltavia.csg4.utils.CsgUtils
import com.prireto.sc3.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgHomePresenter(private val context: Context): CsgPresenter<CsgHomeParameters>(), CoroutineScope, KoinComponent {

    private val dispatchers: CsgDispatchers by inject()
    /**
     * Every launch runs on dispatchers.main under this Job. When detach calls cancel(), sends and
     * dialogs still in flight stop.
     */
    override val coroutineContext = dispatchers.main + Job()
    private val homeParameters = CsgHomeParameters()
    /**
     * The lambda is kept in a field so detach can remove this same instance from the listeners.
     * The Boolean argument is ignored.
     */
    private val userDetailsListener = { _: Boolean -> onSslCertError() }
    private val conversationOperations: CsgConversationOperations by inject()
    private val mediaOperations: CsgMediaOperations by inject()

    /**
     * Content waiting for a contact choice. handleIntent sets it, and onActivityResult reads it
     * and clears it after a send.
     */
    private var pendingText: String? = null
    private var pendingMimeType: String? = null
    private var pendingUri: Uri? = null

    init {
        // The listener only sets the intent and notifies. Starting the activity is left to the
        // observer.
        homeParameters.settingsClickListener = {
            homeParameters.intent = Intent(context, CsgSettingsActivity::class.java)
            homeParameters.notifyObserver()
        }
        (CsgProvider.userDetails as UserDetailsImpl).listeners.add(userDetailsListener)
    }

    override fun detach() {
        super.detach()

        (CsgProvider.userDetails as UserDetailsImpl).listeners.remove(userDetailsListener)

        // Ends the Job in coroutineContext, so later launch calls on this presenter do not run.
        cancel()
    }
    override fun onCreate(state: Bundle?) {
        val askBatteryOptimization = GlobalStorage.getBoolean(GlobalKey.ASK_BATTERY_OPTIMIZATION)

        // The flag is cleared after the check whether the request was shown, skipped or failed, so
        // this check runs only until it succeeds in reaching that line.
        if(askBatteryOptimization) {
            if (CsgUtils.shouldRequestBatteryExemption(context)) {
                // startActivity throws when no activity handles the action. That failure is only
                // logged and the flag is still cleared.
                try {
                    context.startActivity(
                        Intent().setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            .setData(Uri.parse("package:" + context.packageName))
                    )
                } catch (e: Exception) {
                    Logger.logMessage(
                        CsgUtils::class.java.name,
                        String.format("Unable to ignore battery optimization. %s", e.message)
                    )
                }
            }

            GlobalStorage.setBoolean(GlobalKey.ASK_BATTERY_OPTIMIZATION, false)
        }

        val userDetails = CsgProvider.userDetails as UserDetailsImpl
        // display the Error dialog for the first time only.
        if (!userDetails.context.resources.getBoolean(R.bool.disable_error_reporting) &&
                !userDetails.privateStorage.getBoolean(PrivateKey.ERROR_REPORTING_DIALOG_DISPLAYED)) {
            // The flag is stored before the dialog is built and delivered, so a later onCreate
            // skips the dialog even if nothing displayed this one.
            PrivateStorage.putBoolean(
                PrivateKey.ERROR_REPORTING_DIALOG_DISPLAYED,
                true
            )
            homeParameters.dialogBuilder =
                CsgDialogUtils.getMessageDialogBuilderForRes(
                    context,
                    R.string.error_reporting,
                    R.string.error_reporting_text
                )
            homeParameters.notifyObserver()
        }
    }

    private fun onSslCertError() {
        // Runs in the presenter scope on dispatchers.main, so no dialog is produced after detach.
        launch {
            val builder =
                CsgDialogUtils.getConfirmationDialogBuilderWithButtons(
                    context,
                    R.string.unverified_connection,
                    R.string.unverified_connection_description,
                    R.string.faq,
                    R.string.cancel
                ) {
                    // Action of the FAQ button. Cancel only dismisses.
                    CsgNavigationUtils.openFaq(context)
                }

            homeParameters.dialogBuilder = builder
            homeParameters.notifyObserver()
        }
    }

    override fun getParameters(): CsgHomeParameters {
        return homeParameters
    }

    override fun attach(observer: CsgObserver<CsgHomeParameters>) {
        // Only stores the observer. A later attach replaces it.
        homeParameters.observer = observer
    }

    fun handleIntent(intent: Intent?) {
        // An intent without extras does nothing. A null intent fails on the non-null assertion.
        intent!!.extras?.let { extras ->

            if(extras.getBoolean("ATTACHMENT_SEND")) {

                // When disable_external_content is true, shared content is dropped without any
                // message.
                if(!context.resources.getBoolean(R.bool.disable_external_content)) {

                    // request code handed back in onActivityResult
                    var subtitle = 0

                    // For example, SHARE_TYPE "FILE" gives 990 and stores the URI and MIME type,
                    // and "TEXT" gives 1000 and stores the text. Any other type leaves 0 and
                    // stores nothing, yet the contact picker still opens.
                    if("FILE" == extras.getString("SHARE_TYPE")) {

                        subtitle = 990

                        pendingUri =
                            extras.getParcelable("FILE_URI")
                        pendingMimeType =
                            extras.getString("MIME_TYPE")
                    } else if("TEXT" == extras.getString("SHARE_TYPE")) {

                        subtitle = 1000

                        pendingText =
                            extras.getString("TEXT_PLAIN")
                    }

                    // show the contact list for selection
                    val contacts = Intent(context, CsgContactSelectActivity::class.java)
                    // Passing false keeps groups selectable as recipients.
                    contacts.putExtra("REMOVE_GROUP_FROM_SELECT_LIST", false)

                    homeParameters.intent = contacts
                    homeParameters.subtitle = subtitle
                    homeParameters.notifyObserver()
                }
            } else if(extras.getBoolean("IMPORT_SC3_DOCUMENT") && !context.resources.getBoolean(
                    R.bool.disable_external_content)) {
                // A valid backup opens the import screen with the same data URI. An invalid one
                // only sets a description for the observer to show.
                if ((CsgProvider.backupManager.isValidBackup(intent.data))) {
                    homeParameters.intent = Intent(context, CsgImportBackupActivity::class.java)!!.setData(intent.data)
                    homeParameters.notifyObserver()
                } else {
                    homeParameters.description = context.getString(R.string.invalid_backup_file)
                    homeParameters.notifyObserver()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent) {
        // A cancelled pick, or a result without the UID list, is ignored, and the pending content
        // stays stored.
        if (resultCode == Activity.RESULT_OK &&
            intent.hasExtra("CONTACT_UID_LIST")) {

            val extras = intent.extras
            val contacts = extras?.getCharSequenceArrayList("CONTACT_UID_LIST")!!

            // Only 990 takes the media path. Every other code, including 1000 and 0, goes to the
            // text path, which does nothing when pendingText is null.
            when (requestCode) {
                990 -> {
                    if(pendingUri != null && pendingMimeType != null) {
                        launch {
                            // The send runs on dispatchers.io; the message and observer
                            // update follow on the base context.
                            withContext(dispatchers.io) {
                                // The pending fields are read when the coroutine runs on io, not
                                // when onActivityResult is called.
                                mediaOperations.sendMedia(pendingMimeType!!, pendingUri!!,
                                    contacts, context)
                            }

                            homeParameters.description = context.getString(R.string.attachments_forwarded)
                            homeParameters.notifyObserver()
                            // Clearing happens only after a send that did not throw. If the send
                            // fails, the coroutine ends here and the URI stays.
                            pendingUri = null
                        }
                    }
                }
                else -> {
                    if(pendingText != null) {
                        launch {
                            withContext(dispatchers.io) {
                                // The single shared text is sent as a one-element list to every
                                // chosen contact.
                                conversationOperations.sendText(
                                    listOf(pendingText!!),
                                    contacts, context
                                )
                            }

                            homeParameters.description = context.getString(R.string.messages_forwarded)
                            homeParameters.notifyObserver()
                            // Cleared after the observer update. A new text stored by handleIntent
                            // before the send finishes would be cleared here too.
                            pendingText = null
                        }
                    }
                }
            }
        }
    }
}
