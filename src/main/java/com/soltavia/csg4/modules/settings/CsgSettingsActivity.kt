/*
 * Displays the settings screen from a CsgSettingsParameters object that CsgSettingsPresenter
 * supplies. onParametersChanged first runs any pending one-time actions held in the parameters: a
 * message, an activity launch and a dialog. It clears each one after acting on it, then copies the
 * profile, version, fingerprint and connection values into the views. bindParameters wires the
 * click listeners, connection listener and list adapter to the same parameters object, so user
 * actions reach the presenter through it.
 */
package com.soltavia.csg4.modules.settings

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ViewGroupUtilsApi14
import com.bumptech.glide.Glide
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.utils.Utils
import kotlinx.android.synthetic.main.csg_settings.*

class CsgSettingsActivity : CsgActivity<CsgSettingsParameters>() {

    override fun getLayoutId() = R.layout.csg_settings

    // The presenter receives this activity, which lets it push parameter updates back here.
    override fun createPresenter(): CsgPresenter<CsgSettingsParameters> {
        return CsgSettingsPresenter(this)
    }

    override fun createToolbar(): Toolbar {
        return csg_basic_toolbar
    }

    override fun setupViews() {
        csg_basic_toolbar.title = getString(R.string.settings)
        // The toolbar's navigation button closes the screen instead of going up a level.
        csg_basic_toolbar.setNavigationOnClickListener { finish() }
    }

    override fun onParametersChanged(parameters: CsgSettingsParameters) {
        val context = this

        // messageRes, intent, requestCode and dialogBuilder act as one-time events. Each is set to
        // null after use, so another call with the same parameters does not show or start them
        // again.
        parameters.messageRes?.let {
            ArchiverUtils.showMessage(context, csg_settings_layout, it)
            parameters.messageRes = null
        }

        parameters.intent?.let {
            // If a request code is set, the launch expects a result and the code is cleared.
            // Otherwise the intent is started as a plain launch.
            parameters.requestCode?.let { requestCode ->
                startActivityForResult(it, requestCode)
                parameters.requestCode = null
            } ?: run {
                startActivity(it)
            }

            // The intent is cleared on both paths, whether or not a request code was used.
            parameters.intent = null
        }

        parameters.dialogBuilder?.let {
            it.create().show()
            parameters.dialogBuilder = null
        }

        csg_settings_name.text = parameters.name
        csg_settings_email.text = parameters.email

        csg_settings_status.text = parameters.status

        csg_settings_version.text = parameters.version
        csg_settings_fingerprint.text = parameters.fingerprint

        csg_settings_connection_text.text = parameters.connectionText
        // The switch state follows parameters.connected. The listener set in bindParameters is
        // attached separately.
        csg_settings_connection.setValueSilently(parameters.connected)
        // The image is reset to the background color, and the name's first letter is shown, before
        // the image load below targets the same view.
        csg_settings_image.setImageResource(R.color.profile_picture_background)
        csg_settings_initial.text = Utils.getFirstLetter(parameters.name)
        ViewGroupUtilsApi14.a(
            ViewGroupUtilsApi14.a(Glide.with(this), parameters.imageUrl, parameters.imageSignature),
            csg_settings_initial
        ).into(csg_settings_image)
    }

    // The listeners keep a reference to this parameters object, so later clicks act on it.
    override fun bindParameters(parameters: CsgSettingsParameters) {
        csg_settings_profile_layout.setOnClickListener(
            ClickActionListener(
                ClickAction.PROFILE,
                parameters
            )
        )
        csg_settings_signout.setOnClickListener(ClickActionListener(ClickAction.SIGN_OUT, parameters))
        csg_settings_connection.setListener(ConnectionListener(parameters))

        // The adapter receives the item list and click callback from the parameters only once, at
        // bind time.
        csg_settings_list.adapter =
            CsgSettingsAdapter(parameters.settingItemsList, parameters.settingItemClickListener)
        csg_settings_list.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
    }
}
