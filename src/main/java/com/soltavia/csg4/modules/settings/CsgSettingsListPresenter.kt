package com.soltavia.csg4.modules.settings

import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter

/** A settings sub-screen's presenter: its rows read and write the settings themselves. */
open class CsgSettingsListPresenter : CsgPresenter<CsgSettingsListParameters>() {

    private val parameters = CsgSettingsListParameters()

    override fun getParameters() = parameters

    override fun attach(observer: CsgObserver<CsgSettingsListParameters>) {
        parameters.observer = observer
    }
}
