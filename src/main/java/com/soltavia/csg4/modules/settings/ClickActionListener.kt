package com.soltavia.csg4.modules.settings

import android.view.View

/** Hands a tap in the settings header to the parameters' listener for its action. */
class ClickActionListener(val action: ClickAction, val parameters: CsgSettingsParameters) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            ClickAction.PROFILE -> parameters.profileClickListener()
            ClickAction.SIGN_OUT -> parameters.signOutClickListener()
        }
    }
}
