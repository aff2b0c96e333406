/*
 * Lists the app version as a plain row, followed by three document rows. Each document row gives
 * AboutSettingsClickAction its own index and the presenter. The presenter's openDocument stores a
 * web-view dialog builder in the shared parameters and notifies the observer.
 */
package com.soltavia.csg4.modules.settings.about

import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.settings.CsgSettingsListActivity
import com.soltavia.csg4.modules.settings.CsgSettingsListParameters
import com.soltavia.csg4.utils.CsgSystemUtils
import unnamed.AboutSettingsClickAction

/** The app's version, and its terms, privacy policy and licences. */
class CsgAboutSettingsActivity : CsgSettingsListActivity() {

    override val titleRes = R.string.about

    override fun createPresenter(): CsgPresenter<CsgSettingsListParameters> = CsgAboutSettingsPresenter(this)

    override fun addRows() {
        // The version row has no click action, so it only shows the value.
        addButton(R.string.version, CsgSystemUtils.getAppVersion())
        addButton(R.string.terms_conditions, onClick = AboutSettingsClickAction(0, presenter))
        addButton(R.string.privacy_policy, onClick = AboutSettingsClickAction(1, presenter))
        addButton(R.string.licenses, onClick = AboutSettingsClickAction(2, presenter))
    }
}
