/*
 * Builds intents for opening a contact, PBX or group screen, a conversation, or an email chooser.
 * The two contact methods look the contact up by uid through CsgProvider and send PBX contacts to
 * PbxListActivity before any other check. createEmailChooser offers each app that handles mailto
 * as its own SEND target, and createSupportEmailIntent fills a plain-text support message with
 * device details.
 */
package com.soltavia.csg4

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.contact_profile.CsgContactProfileActivity
import com.soltavia.csg4.modules.group_profile.CsgGroupProfileActivity
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.utils.CsgContactUtils
import com.soltavia.csg4.utils.CsgSystemUtils
import com.prireto.sc3.activities.PbxListActivity
import com.prireto.sc3.utils.Utils
import java.util.Locale

class CsgNavigationIntents {
    /**
     * Creates intent to launch contact/pbx/group activity
     */
    fun createContactIntent(
        context: Context,
        contactUid: Long,
    ): Intent {
        // This throws if no contact has this id.
        val contact = CsgProvider.contactService.getContact(contactUid)

        // A PBX contact must have at least one alias, because the first one is sent as ALIAS
        // together with its uid.
        return if (CsgContactUtils.isPbxContact(contact!!)) {
            Intent(context, PbxListActivity::class.java)
                .putExtra("ALIAS", contact.aliases[0])
                .putExtra("UID", contact.uid)
        } else {
            // Groups and single contacts both receive the uid under CONTACT_UID; only the target
            // activity differs.
            Intent(
                context,
                if (contact.isGroup) {
                    CsgGroupProfileActivity::class.java
                } else {
                    CsgContactProfileActivity::class.java
                },
            ).apply { putExtra("CONTACT_UID", contact.uid) }
        }
    }

    /**
     * Creates intent to launch pbx/messaging activity
     */
    fun createMessagingIntent(
        contactUid: Long,
        context: Context,
    ): Intent {
        // A null contact fails at the !! below with a NullPointerException.
        val contact = CsgProvider.contactService.getContact(contactUid)
        return when {
            CsgContactUtils.isPbxContact(contact!!) -> {
                Intent(context, PbxListActivity::class.java)
                    .putExtra("ALIAS", contact.aliases[0])
                    .putExtra("UID", contact.uid)
            }
            else -> {
                // The messaging screen takes the contact's id, not its uid.
                Intent(context, CsgMessagingActivity::class.java)
                    .putExtra("CONTACT_ID", contact.id)
            }
        }
    }

    /**
     * email, subject and selector are string resource ids resolved with getString. Returns null
     * when no app can handle a mailto intent.
     */
    fun createEmailChooser(
        context: Context,
        email: Int,
        subject: Int,
        selector: Int,
        attachment: Uri?,
        body: String?,
    ): Intent? {
        val messageData = Intent(Intent.ACTION_SENDTO)
        messageData.type = "message/rfc822"
        messageData.data = Uri.parse("mailto:")
        var sendIntentList: ArrayList<Intent>? = ArrayList()
        val resolveInfoList = context.packageManager.queryIntentActivities(messageData, 0)
        if (resolveInfoList.size > 0) {
            for (resInfo in resolveInfoList) {
                val packageName = resInfo.activityInfo.packageName
                val className = resInfo.activityInfo.name
                // Each app gets an explicit SEND intent bound to its component, so each found app
                // appears as its own target.
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "message/rfc822"
                intent.data = Uri.parse("mailto:")
                intent.component = ComponentName(packageName, className)
                sendIntentList!!.add(intent)
            }
        } else {
            sendIntentList = null
        }

        //create list of email intent within chooser
        if (sendIntentList != null) {
            val receipient = context.getString(email)
            for (index in sendIntentList) {
                // A blank recipient string leaves EXTRA_EMAIL unset, and body may be null and is
                // put as is.
                if (receipient.trim().isNotEmpty()) index.putExtra(Intent.EXTRA_EMAIL, arrayOf(receipient))
                if (attachment != null) {
                    index.putExtra(Intent.EXTRA_STREAM, attachment)
                }
                index.putExtra(Intent.EXTRA_SUBJECT, context.getString(subject))
                index.putExtra(Intent.EXTRA_TEXT, body)
            }
            // The last intent becomes the chooser's main target and the rest are added as initial
            // intents; with three apps, the third is the target and the other two are initial
            // intents.
            val chooserIntent =
                Intent.createChooser(
                    sendIntentList.removeAt(sendIntentList.size - 1),
                    context.getString(selector),
                )
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, sendIntentList.toTypedArray())
            return chooserIntent
        }
        return null
    }

    fun createSupportEmailIntent(
        context: Context,
        recipient: String?,
        from: String,
        fileName: String?,
    ): Intent {
        // A null fileName appears as the text null in the subject and in the token line.
        val subject = context.getString(R.string.support_email_subject) + " - " + fileName
        val message =
            String.format(
                context.getString(R.string.support_email_body),
                from,
            )
        val deviceName =
            if (Utils.getCurrentDevice() != null) {
                Utils.getCurrentDevice().deviceName
            } else {
                context.getString(R.string.unknown)
            }
        // The format arguments go in this order: device name, Android release, app version,
        // sender, then the language code of the default locale.
        val deviceInfo =
            String.format(
                context.getString(R.string.support_email_device_details),
                deviceName,
                Build.VERSION.RELEASE,
                CsgSystemUtils.getAppVersion(),
                from,
                Locale.getDefault().language,
            )

        // The intent is wrapped in a chooser with an empty title.
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
            putExtra(Intent.EXTRA_SUBJECT, subject)

            putExtra(
                Intent.EXTRA_TEXT,
                "${message}\n\n${deviceInfo}\n${String.format(
                    context.getString(R.string.support_email_token),
                    fileName,
                )}",
            )
        }.run { Intent.createChooser(this, "") }
    }
}
