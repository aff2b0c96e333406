/*
 * Builds Android intents for sharing, messaging and contact screens through a single
 * CsgNavigationIntents instance created with the object. It also opens the FAQ link from a string
 * resource in a chooser.
 */
package com.soltavia.csg4.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgNavigationIntents

object CsgNavigationUtils {
    private val navigationIntents = CsgNavigationIntents()
    fun createShareIntent(
        context: Context,
        title: Int,
        text: Int,
        dialogTitle: Int,
        url : Uri?,
        info : String
    ): Intent? {
        return navigationIntents.createEmailChooser(
            context,
            title,
            text,
            dialogTitle,
            url,
            info
        )
    }

    /**
     * The argument order differs between the two detail methods: this one takes the id first, and
     * createDetailIntent takes the context first.
     */
    fun createDetailIntentById(id: Long, context: Context): Intent =
        navigationIntents.createMessagingIntent(id, context)

    fun createDetailIntent(context: Context, id:Long): Intent =
        navigationIntents.createContactIntent(context, id)

    fun openFaq(context: Context) {
        val faqPath = context.resources.getString(R.string.faq_link_path_prod)
        // A blank or whitespace-only resource turns this into a no-op: no activity is started and
        // no error is raised.
        if (faqPath.trim().isNotEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(faqPath)
            }
            context.startActivity(Intent.createChooser(intent, ""))
        }
    }
}
