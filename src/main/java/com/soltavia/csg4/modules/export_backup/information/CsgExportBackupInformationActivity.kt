/*
 * Runs the screen that shows a backup export's progress and outcome. onCreate reads the export
 * option, password and optional file name from the BACKUP_CONFIGURATION bundle in the launching
 * intent before calling super.onCreate, and createPresenter hands these fields to the presenter.
 * bindParameters wires the two buttons to the parameter callbacks and observes every LiveData on
 * the parameters object to update counts, failure texts, visibilities and the status text. Each
 * status change recolours the status text and picks between the success icon, the failure icon and
 * the progress circle.
 */
package com.soltavia.csg4.modules.export_backup.information

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.export_backup.CsgExportBackupConstants.BACKUP_CONFIGURATION
import com.soltavia.csg4.modules.export_backup.CsgExportBackupConstants.EXPORT_OPTION
import com.soltavia.csg4.modules.export_backup.CsgExportBackupConstants.FILE_NAME
import com.soltavia.csg4.modules.export_backup.CsgExportBackupConstants.PASSWORD
import com.soltavia.csg4.modules.export_backup.steps.export_type.CsgExportBackupType
import com.soltavia.csg4.services.backup.CsgBackupStatus
import com.soltavia.csg4.services.backup.CsgBackupStatus.COMPLETED
import com.soltavia.csg4.services.backup.CsgBackupStatus.RUNNING
import com.soltavia.csg4.services.backup.CsgBackupStatus.STOPPED
import com.mivozo.progresscircula.ProgressCircula
import com.prireto.sc3.R

internal class CsgExportBackupInformationActivity : CsgActivity<CsgExportBackupInformationParameters>() {
    /**
     * Set only in onCreate and read by createPresenter, so they stay unassigned when the
     * configuration bundle is absent or empty.
     */
    private lateinit var backupType: CsgExportBackupType
    private lateinit var backupPassword: String
    private var fileName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // With no extras, the empty bundle fails the isEmpty check below, so none of the three
        // fields is assigned.
        val params = if (intent.extras != null) {
            intent.extras!!.getBundle(BACKUP_CONFIGURATION.name)
        }
        else {
            Bundle.EMPTY
        }
        
        if (params != null && !params.isEmpty) {
            // The option and password are forced non-null, so a bundle lacking either throws
            // NullPointerException, while a missing file name is simply kept as null.
            val exportOption = params.getString(EXPORT_OPTION.name)!!
            backupType = CsgExportBackupType.fromName(exportOption)
            backupPassword = params.getString(PASSWORD.name)!!
            fileName = params.getString(FILE_NAME.name)
        }

        super.onCreate(savedInstanceState)
    }

    override fun bindParameters(params: CsgExportBackupInformationParameters) {
        findViewById<Button>(R.id.cancel_button).setOnClickListener {
            params.cancelClickListener()
        }

        findViewById<Button>(R.id.ack_button).setOnClickListener {
            params.ackClickListener()
        }

        findViewById<TextView>(R.id.exported_file_name).apply {
            text = params.fileName
        }

        // closeEvent is a LiveEvent, and every value it delivers finishes the activity.
        params.closeEvent.observe(this, Observer { finish() })

        // One status value drives both the text colour and which icon or progress indicator is
        // shown.
        params.status.observe(this, Observer {  status ->
            updateStatusColor(this, status)
            updateStatusIcon(status)
        })

        params.statusMessages.observe(this, Observer { statusMessageResource ->
            findViewById<TextView>(R.id.backup_status).apply {
                text = getString(statusMessageResource)
            }
        })

        params.contactsExported.observe(this, Observer { contactsExportedCount ->
            findViewById<TextView>(R.id.contacts_imported).apply {
                text = contactsExportedCount.toString()
            }
        })

        params.contactsFailed.observe(this, Observer { contactsFailedImportCount ->
            findViewById<TextView>(R.id.contacts_failed).apply {
                // The count is substituted into the localized format string, so 3 failed contacts
                // fills its placeholder with 3.
                text = String.format(getString(R.string.contacts_not_exported), contactsFailedImportCount)
            }
        })

        params.contactsFailedVisible.observe(this, Observer {
            findViewById<TextView>(R.id.contacts_failed).apply {
                visibility = ViewGroupUtilsApi14.d(it)
            }
        })

        params.messagesExported.observe(this, Observer { messagesImportedCount ->
            findViewById<TextView>(R.id.messages_imported).apply {
                text = messagesImportedCount.toString()
            }
        })

        params.messagesFailed.observe(this, Observer { messagesFailedImportCount ->
            findViewById<TextView>(R.id.messages_failed).apply {
                text = String.format(getString(R.string.messages_not_exported), messagesFailedImportCount)
            }
        })

        params.messagesFailedVisible.observe(this, Observer {
            findViewById<TextView>(R.id.messages_failed).apply {
                visibility = ViewGroupUtilsApi14.d(it)
            }
        })

        params.cancelVisible.observe(this, Observer {
            findViewById<Button>(R.id.cancel_button).apply {
                visibility = ViewGroupUtilsApi14.c(it)
            }
        })

        params.ackVisible.observe(this, Observer {
            findViewById<Button>(R.id.ack_button).apply {
                visibility = ViewGroupUtilsApi14.c(it)
            }
        })
    }
    
    override fun getLayoutId(): Int = R.layout.csg_export_backup_information

    override fun createPresenter() =
            CsgExportBackupInformationPresenter(
                    this,
                    backupType,
                    backupPassword,
                    fileName
            )

    /**
     * COMPLETED reveals the success icon and STOPPED the failure icon, each with a circular reveal
     * from the view's centre. For a 48 by 48 view the centre is (24, 24) and the final radius is
     * 48. RUNNING reveals nothing. In every case the progress circle's visibility is set from
     * whether the status is RUNNING.
     */
    private fun updateStatusIcon(status: CsgBackupStatus) {
        when (status) {
            COMPLETED -> {
                findViewById<ImageView>(R.id.success_icon).apply {
                    // Stops any running view animation on the icon before the reveal starts.
                    clearAnimation()

                    val myRect = Rect()
                    getDrawingRect(myRect)
                    val cx = myRect.centerX()
                    val cy = myRect.centerY()
                    // The larger side is used as the end radius, which is more than half the
                    // diagonal, so the circle fully covers the view.
                    val finalRadius = Math.max(myRect.width(), myRect.height())
                    val anim = ViewAnimationUtils.createCircularReveal(this, cx, cy, 0f, finalRadius.toFloat())
                    // Made visible before starting, so the reveal animates a shown view.
                    visibility = View.VISIBLE
                    anim.start()
                }
            }

            STOPPED -> {
                findViewById<ImageView>(R.id.failure_icon).apply {
                    clearAnimation()

                    val myRect = Rect()
                    getDrawingRect(myRect)
                    val cx = myRect.centerX()
                    val cy = myRect.centerY()
                    val finalRadius = Math.max(myRect.width(), myRect.height())
                    val anim = ViewAnimationUtils.createCircularReveal(this, cx, cy, 0f, finalRadius.toFloat())
                    visibility = View.VISIBLE
                    anim.start()
                }
            }

            RUNNING -> {}
        }

        findViewById<ProgressCircula>(R.id.progress_circle).apply {
            visibility = ViewGroupUtilsApi14.d(status == RUNNING)
        }
    }

    // Back presses are ignored on this screen
    override fun onBackPressed() {}

    companion object {
        /**
         * Takes the activity explicitly because it is called from the companion object. COMPLETED
         * maps to green, STOPPED to red and RUNNING to black.
         */
        private fun updateStatusColor(activity: CsgExportBackupInformationActivity, status: CsgBackupStatus) {
            activity.findViewById<TextView>(R.id.backup_status).apply {
                val colorRes = when (status) {
                    COMPLETED -> R.color.call_green
                    STOPPED -> R.color.call_red
                    RUNNING -> R.color.black
                }

                // ContextCompat resolves the colour resource against the activity's theme-aware
                // context.
                setTextColor(ContextCompat.getColor(activity, colorRes))
            }
        }
    }
}
