/*
 * Splash screen that picks where the app starts and forwards shared content to home. onCreate
 * posts init, which marks STARTING_APP true, initializes the app and schedules navigate after the
 * splash duration. navigate sends an unregistered user to onboarding. A registered user with PIN
 * lock enabled but no PIN is asked to configure one, and otherwise home opens. openHome clears
 * STARTING_APP and copies a VIEW or SEND request from the launching intent into the home intent.
 */
package com.soltavia.csg4.modules.splash

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.ViewGroupUtilsApi14
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgPaths
import com.soltavia.csg4.modules.home.CsgHomeActivity
import com.soltavia.csg4.modules.onboarding.CsgGetStartedActivity
import com.soltavia.csg4.modules.settings.pinlock.configuration.CsgPinLockConfigurationActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.CsgFileOperations
import com.soltavia.csg4.services.user_details.UserDetailsImpl
import com.soltavia.csg4.storage.CsgGlobalStorage
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.utils.CsgApplicationUtils
import com.prireto.sc3.utils.ArchiverUtils
import java.io.File
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgStartupActivity : AppCompatActivity(), KoinComponent {

    private val handler = Handler()

    private val fileOperations: CsgFileOperations by inject()
    private val globalStorage: CsgGlobalStorage by inject()

    /**
     * Only a successful return from the PIN configuration started in navigate, with request code
     * 960, leads to home; cancelling it or any other result closes the splash screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (RESULT_OK == resultCode && requestCode == 960) {
            openHome()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_splash_screen)
        // Posted rather than run at once, so init starts after onCreate returns.
        handler.post {
            init()
        }
    }

    override fun onDestroy() {
        // Drops the pending init and the delayed navigate so neither runs on a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun navigate() {
        if (globalStorage.getBoolean(GlobalKey.IS_REGISTER_COMPLETE)) {
            val isPinEnable = (CsgProvider.userDetails as UserDetailsImpl).isPinLockEnabled()
            if (isPinEnable && !CsgProvider.pinLockManager.isPinSet()) {
                val intent = Intent(this, CsgPinLockConfigurationActivity::class.java)
                intent.action = (960).toString()
                startActivityForResult(intent, 960)
            } else {
                openHome()
            }
        } else {
            // Without completed registration the user goes to onboarding and this screen closes
            // without waiting for a result.
            val intent = Intent(this, CsgGetStartedActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }
    }

    private fun openHome() {
        globalStorage.setBoolean(GlobalKey.STARTING_APP, false)
        val homeIntent = Intent(this, CsgHomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent?.let {
            // An opened document with a data URI is marked for import and its URI is forwarded
            // unchanged.
            if (Intent.ACTION_VIEW == it.action && it.data != null) {
                homeIntent.putExtra("IMPORT_SC3_DOCUMENT", true)
                homeIntent.data = intent.data
                startActivity(homeIntent)
                finish()
                return
            } else if (Intent.ACTION_SEND == it.action) {
                homeIntent.putExtra("ATTACHMENT_SEND", true)
                // Plain text with a text extra is forwarded as text; anything else is treated as a
                // file stream.
                if ("text/plain".equals(intent!!.type!!, ignoreCase = true) && intent!!.getStringExtra(
                        Intent.EXTRA_TEXT
                    ) != null
                ) {
                    val sharedText = intent!!.getStringExtra(Intent.EXTRA_TEXT)
                    homeIntent.putExtra("SHARE_TYPE", "TEXT")
                    homeIntent.putExtra("TEXT_PLAIN", sharedText)
                } else {
                    val fileUri = intent!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                    var file: File? = null
                    try {
                        val sourceUri = fileUri!!
                        val directory = CsgPaths.internalStorageDirectory()
                        val fileName = fileOperations.getAttachmentDisplayName(sourceUri)
                        // Rejects a display name that would resolve outside the storage directory
                        // before anything is copied.
                        if (!isInsideDirectory(directory.toString(), fileName.toString())) {
                            throw IllegalArgumentException("Invalid file name: $fileName")
                        }
                        file = fileOperations.copyFileFromContentUri(
                            sourceUri,
                            directory,
                            fileName
                        )
                    } catch (e: Exception) {
                        // Any failure above, including a missing stream URI or a rejected name,
                        // leaves file null and leads to the message below.
                        ViewGroupUtilsApi14.a(this, "Cannot copy file to internal storage", e)
                    }
                    if (fileUri != null && file != null) {
                        homeIntent.putExtra("SHARE_TYPE", "FILE")
                        homeIntent.putExtra("FILE_URI", Uri.fromFile(file))
                        homeIntent.putExtra("MIME_TYPE", intent!!.type)
                    } else {
                        // Home is still opened after this message, carrying no share extras except
                        // ATTACHMENT_SEND.
                        ArchiverUtils.showMessage(
                            currentFocus,
                            R.string.unable_share_file
                        )
                    }
                }
            }
        }
        startActivity(homeIntent)
        finish()
    }

    /**
     * Compares canonical paths. For directory /d/files, the name doc.pdf gives /d/files/doc.pdf
     * and passes, while ../x gives /d/x and fails. The appended separator also stops a sibling
     * such as /d/files2 from matching.
     */
    private fun isInsideDirectory(directory: String, fileName: String): Boolean {
        val base = File(directory).canonicalFile
        val target = File(base, fileName).canonicalFile
        return target.path.startsWith(base.path + File.separator)
    }

    private fun init() {
        globalStorage.setBoolean(GlobalKey.STARTING_APP, true)

        CsgApplicationUtils.initialize()

        handler.postDelayed({ navigate() }, resources.getInteger(R.integer.splash_screen_duration_in_millis).toLong())
    }
}
