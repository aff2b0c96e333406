/*
 * Builds a non-cancelable alert dialog, in the custom alert style, whose title and message are
 * private-server strings with the app name filled into each.
 */
package com.soltavia.csg4.utils.dialog

import android.app.AlertDialog
import android.content.Context

import com.cellcrypt.voicecypherultra.R

class CsgPrivateServerInfoDialogBuilder(context: Context) : AlertDialog.Builder(context, R.style.AlertDialogCustom) {

    init {
        setTitle(context.getString(R.string.private_server, context.getString(R.string.app_name)))
        setMessage(context.getString(R.string.private_server_description, context.getString(R.string.app_name)))
        setCancelable(false)
        // A null listener means tapping OK only dismisses the dialog.
        setPositiveButton(R.string.dialog_message_ok, null)
    }
}
