/*
 * Presenter of the settings screen: it fills CsgSettingsParameters and notifies the observer after
 * each change. The init block builds the setting items and click handlers. attach and detach add
 * and remove the connection listener, and onViewReady reads the profile header and connection line
 * from storage. Clicks put an intent or a dialog builder into the parameters for the view to act
 * on. The connection switch flips the OFFLINE_BY_USER flag, and sign out, once confirmed, clears
 * the account and restarts at the startup screen.
 */
package com.soltavia.csg4.modules.settings

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.splash.CsgStartupActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.connection.ConnectionControllerImpl
import com.soltavia.csg4.services.csgDefaultModule
import com.soltavia.csg4.services.database.DBManager
import com.soltavia.csg4.services.setting.CsgSettingService
import com.soltavia.csg4.services.setting.SettingServiceImpl
import com.soltavia.csg4.services.signalling.CsgConnectionState
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.soltavia.csg4.utils.CsgSystemUtils
import com.soltavia.csg4.utils.CsgUtils
import com.prireto.sc3.activities.ProfilePictureActivity
import com.prireto.sc3.profile.UserCryptoDetails
import com.prireto.sc3.utils.Utils
import org.koin.core.KoinComponent
import org.koin.core.context.loadKoinModules
import org.koin.core.context.unloadKoinModules
import org.koin.core.inject

/**
 * The settings screen: the user's profile header, the connection switch, sign out and the list of
 * settings, each opening its screen.
 */
class CsgSettingsPresenter(private val context: Context) : CsgPresenter<CsgSettingsParameters>(), KoinComponent {

    private val settingService: CsgSettingService by inject()
    private val userCryptoDetails: UserCryptoDetails by inject()
    private val parameters = CsgSettingsParameters()
    /**
     * The update is posted to the main looper, so the parameters change and the observer hears of
     * it on the main thread, whatever thread reports the state.
     */
    private val connectionListener: (CsgConnectionState) -> Unit = {
        Handler(Looper.getMainLooper()).post {
            showConnection()
            parameters.notifyObserver()
        }
    }

    init {
        parameters.settingItemsList = (settingService as SettingServiceImpl).buildSettingItems()
        // Each item opens the activity class it names.
        parameters.settingItemClickListener = { item -> open(Intent(context, item.activity.java)) }
        parameters.profileClickListener = { open(Intent(context, ProfilePictureActivity::class.java)) }
        parameters.signOutClickListener = {
            parameters.dialogBuilder = AlertDialog.Builder(context)
                .setTitle(R.string.sign_out)
                .setMessage(R.string.sign_out_message)
                .setPositiveButton(R.string.sign_out) { _, _ -> signOut() }
                .setNegativeButton(android.R.string.cancel, null)
            parameters.notifyObserver()
        }
        // Flips the stored wish to be offline, then calls notifyStateChanged on the controller.
        // The switch follows this flag, not the live connection.
        parameters.connectionClickListener = {
            PrivateStorage.putBoolean(PrivateKey.OFFLINE_BY_USER, !PrivateStorage.getBoolean(PrivateKey.OFFLINE_BY_USER))
            (CsgProvider.connectionController as ConnectionControllerImpl).notifyStateChanged()
        }
    }

    override fun getParameters() = parameters

    /**
     * The connection listener is added here and removed in detach, after super.detach.
     */
    override fun attach(observer: CsgObserver<CsgSettingsParameters>) {
        CsgProvider.connectionController.addListener(connectionListener)
        parameters.observer = observer
    }

    override fun detach() {
        super.detach()
        CsgProvider.connectionController.removeListener(connectionListener)
    }

    /** The header is read again each time the screen comes back, as the profile may have changed. */
    override fun onViewReady() {
        parameters.name = CsgUtils.getUserDisplayName()
        parameters.email = PrivateStorage.getString(PrivateKey.USER_EMAIL)
        parameters.status = PrivateStorage.getString(PrivateKey.USER_ABOUT)
        parameters.version = context.getString(R.string.settings_version, CsgSystemUtils.getAppVersion())
        // Null when there is no public key; otherwise the fingerprint computed from the key, in
        // hex.
        parameters.fingerprint = userCryptoDetails.publicKey?.let { Utils.toHexString(CsgProvider.cryptoService.computeFingerprint(it)) }
        // An empty stored path becomes null.
        parameters.imageUrl = PrivateStorage.getString(PrivateKey.USER_AVATAR_PATH).ifEmpty { null }
        parameters.imageSignature = Utils.base64Decode(PrivateStorage.getString(PrivateKey.USER_AVATAR_KEY_MATERIAL))
        showConnection()
        parameters.notifyObserver()
    }

    /**
     * The text follows the controller's current state, while the switch is the inverse of the
     * user's offline flag.
     */
    private fun showConnection() {
        parameters.connectionText = CsgUtils.connectionStatusText(CsgProvider.connectionController.currentState())
        parameters.connected = !PrivateStorage.getBoolean(PrivateKey.OFFLINE_BY_USER)
    }

    private fun open(intent: Intent) {
        parameters.intent = intent
        parameters.notifyObserver()
    }

    /**
     * The account leaves this device: its database is closed, its settings cleared, the services
     * that held its storage and keys made again for the next account, and the app starts again.
     */
    private fun signOut() {
        DBManager.close()
        PrivateKey.values().forEach { PrivateStorage.putString(it, null) }
        GlobalStorage.setBoolean(GlobalKey.IS_REGISTER_COMPLETE, false)
        (CsgProvider.connectionController as ConnectionControllerImpl).notifyStateChanged()
        unloadKoinModules(csgDefaultModule)
        loadKoinModules(csgDefaultModule)
        CsgProvider.isInitialized = false
        open(Intent(context, CsgStartupActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
