/*
 * Shows the progress and outcome of importing a backup. It takes a file URI and a password from
 * the launching intent and hands them to CsgImportBackupInformationPresenter. It then renders
 * whatever the presenter publishes through CsgImportBackupInformationParameters. bindParameters
 * wires the two buttons to callbacks and observes each LiveData, so a status change recolours the
 * status text, reveals a success or failure icon and hides the progress circle. A finish event
 * sets the activity result and closes the screen, and back presses do nothing, so the buttons or
 * that event are the way out.
 */
package com.soltavia.csg4.modules.import_backup.information

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.Observer

import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.import_backup.CsgImportBackupConstants
import com.soltavia.csg4.services.backup.CsgBackupStatus
import com.mivozo.progresscircula.ProgressCircula

import kotlin.math.max

class CsgImportBackupInformationActivity: CsgActivity<CsgImportBackupInformationParameters>() {

    override fun getLayoutId() = R.layout.csg_import_backup_information

    /**
     * Set only in onCreate, from the configuration bundle, and read by createPresenter.
     */
    private lateinit var backupUri: Uri

    private lateinit var password: String

    override fun setupViews() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // With no extras, the empty bundle makes the check below fail, and a missing configuration
        // bundle gives null. Either way backupUri and password stay unset, and createPresenter
        // would throw on reading them.
        val bundle = if (intent.extras != null) intent.extras?.getBundle(CsgImportBackupConstants.BACKUP_CONFIGURATION.name) else Bundle.EMPTY
        if (bundle != null && !bundle.isEmpty) {
            backupUri = Uri.parse(bundle.getString(CsgImportBackupConstants.FILE.name))
            // The !! throws if a non-empty bundle lacks the password key.
            password = bundle.getString(CsgImportBackupConstants.PASSWORD.name)!!
        }
        // The fields are filled before super.onCreate runs, so any presenter creation reached from
        // there sees them.
        super.onCreate(savedInstanceState)
    }

    override fun createPresenter(): CsgPresenter<CsgImportBackupInformationParameters> =  CsgImportBackupInformationPresenter(this, backupUri, password)

    override fun bindParameters(parameters: CsgImportBackupInformationParameters) {
        findViewById<Button>(R.id.cancel_button).setOnClickListener { parameters.cancelClickListener() }
        findViewById<Button>(R.id.ack_button).setOnClickListener { parameters.ackClickListener() }
        // A true value gives RESULT_OK and false gives RESULT_CANCELED, and either way the screen
        // closes.
        parameters.finishEvent.observe(this, Observer {
            setResult(if (it) Activity.RESULT_OK else Activity.RESULT_CANCELED)
            finish()
        })
        parameters.status.observe(this, Observer {
            applyStatusColor(this, it)
            updateStatusIcons(it)
        })
        parameters.statusMessages.observe(this,{
            findViewById<TextView>(R.id.backup_status).text = getString(it)
        })
        parameters.contactsExported.observe(this, Observer {
            findViewById<TextView>(R.id.contacts_imported).text = it.toString()
        })
        parameters.contactsFailed.observe(this, Observer {
            // The string resource is a format pattern that takes the failed count.
            findViewById<TextView>(R.id.contacts_failed).text = String.format(getString(R.string.contacts_failed),it)
        })
        parameters.contactsFailedVisible.observe(this, Observer {
            findViewById<TextView>(R.id.contacts_failed).isVisible = it
        })
        parameters.messagesExported.observe(this, Observer {
            findViewById<TextView>(R.id.messages_imported).text = it.toString()
        })
        parameters.messagesFailed.observe(this, Observer {
            findViewById<TextView>(R.id.messages_failed).text = String.format(getString(R.string.messages_failed),it)
        })
        parameters.messagesFailedVisible.observe(this, Observer {
            findViewById<TextView>(R.id.messages_failed).isVisible = it
        })
        parameters.cancelVisible.observe(this, Observer {
            // isInvisible keeps the hidden button's layout space, unlike isVisible = false on the
            // failure counters, which makes them GONE.
            findViewById<Button>(R.id.cancel_button).isInvisible = !it
        })
        parameters.ackVisible.observe(this, Observer {
            findViewById<Button>(R.id.ack_button).isInvisible = !it
        })
    }

    // Back navigation is ignored on this screen.
    override fun onBackPressed() {
    }

    private fun applyStatusColor(context: Context, status: CsgBackupStatus) {
        val statusText = findViewById<TextView>(R.id.backup_status)
        // The when is an expression covering all three statuses, so adding a status value would
        // stop this from compiling until it is mapped.
        val id = when (status) {
            CsgBackupStatus.COMPLETED -> R.color.call_green
            CsgBackupStatus.STOPPED -> R.color.call_red
            CsgBackupStatus.RUNNING -> R.color.black
        }
        statusText.setTextColor(ContextCompat.getColor(context, id))
    }

    fun updateStatusIcons(status: CsgBackupStatus) {
        when (status) {
            CsgBackupStatus.COMPLETED -> {
                val iconView = findViewById<ImageView>(R.id.success_icon)
                iconView.clearAnimation()

                val drawingRect = Rect()
                iconView.getDrawingRect(drawingRect)
                // The reveal ends at the larger side. For a 48×48 icon it grows from (24, 24) to
                // radius 48, past the half-diagonal of about 34, so the whole icon is covered.
                val radius = max(drawingRect.width(), drawingRect.height())

                val anim = ViewAnimationUtils.createCircularReveal(
                    iconView,
                    drawingRect.centerX(),
                    drawingRect.centerY(),
                    0f,
                    radius.toFloat()
                )

                // The icon is made visible before the animation starts so that the reveal is
                // drawn, and the STOPPED branch does the same for the failure icon.
                iconView.visibility = View.VISIBLE
                anim.start()
            }
            CsgBackupStatus.STOPPED -> {
                val iconView = findViewById<ImageView>(R.id.failure_icon)
                iconView.clearAnimation()

                val drawingRect = Rect()
                iconView.getDrawingRect(drawingRect)
                val radius = max(drawingRect.width(), drawingRect.height())

                val anim = ViewAnimationUtils.createCircularReveal(
                    iconView,
                    drawingRect.centerX(),
                    drawingRect.centerY(),
                    0f,
                    radius.toFloat()
                )

                iconView.visibility = View.VISIBLE
                anim.start()
            }
            else -> {
            }
        }
        // The spinner shows only while RUNNING, and COMPLETED or STOPPED sets it to GONE.
        findViewById<ProgressCircula>(R.id.progress_circle).isGone = status != CsgBackupStatus.RUNNING
    }

}
