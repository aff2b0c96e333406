package com.soltavia.csg4.modules.settings.about

import android.content.Context
import com.soltavia.csg4.modules.settings.CsgSettingsListPresenter
import com.soltavia.csg4.utils.dialog.CsgWebViewDialogBuilder

class CsgAboutSettingsPresenter(private val context: Context) : CsgSettingsListPresenter() {

    /** Shows the document at the path resource in a dialog with the given title. */
    fun openDocument(titleRes: Int, pathRes: Int) {
        getParameters().dialogBuilder = CsgWebViewDialogBuilder(context, context.getString(titleRes), context.getString(pathRes))
        getParameters().notifyObserver()
    }
}
