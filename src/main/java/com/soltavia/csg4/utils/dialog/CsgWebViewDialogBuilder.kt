/*
 * Builds a cancelable alert dialog, in the custom alert style, whose body is an inflated layout
 * holding a WebView that loads the given URL under the given title, with an OK button.
 */
package com.soltavia.csg4.utils.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView

import com.cellcrypt.voicecypherultra.R

class CsgWebViewDialogBuilder(context: Context, title: String, url: String) : AlertDialog.Builder(context, R.style.AlertDialogCustom) {

    init {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        // Inflated with no parent because setView attaches it later.
        val dialogView: View = inflater.inflate(R.layout.csg_webview_dialog, null)
        val webViewDialog: WebView = dialogView.findViewById(com.prireto.sc3.R.id.webview)
        // Loading starts here at construction, before the dialog is shown.
        webViewDialog.loadUrl(url)
        setTitle(title)
        setView(dialogView)
        setCancelable(true)
        setPositiveButton(R.string.dialog_message_ok, null)
    }
}
