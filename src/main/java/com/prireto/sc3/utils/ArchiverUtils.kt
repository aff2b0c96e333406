package com.prireto.sc3.utils

import com.prireto.sc3.storage.dao.DbContact
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.FileProvider
import com.cellcrypt.voicecypherultra.R
import com.google.android.material.snackbar.Snackbar
import com.prireto.sc3.MainApplication
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.koin.core.Koin
import org.koin.core.context.KoinContextHandler
import com.prireto.sc3.storage.repository.ContactRepositoryImpl
import com.soltavia.csg4.services.CsgProvider

/**
 * The app's shared helpers: messages shown on a view, the soft keyboard, the Koin instance, and the
 * password strength rules of sign-up.
 */
object ArchiverUtils {

    /** Shows [message] in a snackbar at the bottom of [view]; nothing without a view. */
    @JvmStatic
    fun showMessage(view: View?, message: String?) {
        if (view == null || message == null) return
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
    }

    @JvmStatic
    fun showMessage(view: View?, messageRes: Int) {
        view?.let { showMessage(it, it.context.getString(messageRes)) }
    }

    @JvmStatic
    fun showMessage(context: Context?, view: View?, messageRes: Int) {
        if (context == null) return
        showMessage(view, context.getString(messageRes))
    }

    @JvmStatic
    fun hideKeyboard(activity: Activity?, inputManager: InputMethodManager, view: View?) {
        view?.let { inputManager.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    @JvmStatic
    fun showKeyboard(activity: Activity?, inputManager: InputMethodManager, view: View?) {
        view ?: return
        view.requestFocus()
        inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Stops the work still running in [scope], e.g. a dialog's presenter when the dialog closes. */
    @JvmStatic
    fun cancel(scope: CoroutineScope) = scope.cancel()

    /** The app's Koin instance, for classes that look up their dependencies themselves. */
    @JvmStatic
    fun getKoin(): Koin = KoinContextHandler.get()

    // Password strength rules: 1, at least MIN_LENGTH characters; 2, characters of at least
    // MIN_CHARACTER_CLASSES of the classes lower case, upper case, digit and other.
    private const val MIN_LENGTH = 8
    private const val MIN_CHARACTER_CLASSES = 3

    @JvmStatic
    fun toCodePoints(text: String): IntArray = text.codePoints().toArray()

    @JvmStatic
    fun meetsLengthRule(length: Int): Boolean = length >= MIN_LENGTH

    /** Checks the first [length] code points of [codePoints]. */
    @JvmStatic
    fun meetsCharacterRule(codePoints: IntArray, length: Int): Boolean {
        val classes = HashSet<Int>()
        for (i in 0 until length) {
            val codePoint = codePoints[i]
            classes.add(
                when {
                    Character.isLowerCase(codePoint) -> 0
                    Character.isUpperCase(codePoint) -> 1
                    Character.isDigit(codePoint) -> 2
                    else -> 3
                }
            )
        }
        return classes.size >= MIN_CHARACTER_CLASSES
    }

    /** Code points compare without case. */
    @JvmStatic
    fun normalizeCodePoint(codePoint: Int): Int = Character.toLowerCase(codePoint)

    // attachments and media
    /** The file of the user's own profile picture, as stored when it was set. */
    @JvmStatic
    fun getProfilePictureFile(): File = File(PrivateStorage.getString(PrivateKey.USER_AVATAR_PATH))

    /** Where the previous profile picture waits while a new one uploads; put back if the upload fails. */
    @JvmStatic
    fun getAvatarTempFile(): File = File(MainApplication.appContext.filesDir, "avatar_temp")

    /** A content uri through the app's file provider, which another app (a camera) can write to. */
    @JvmStatic
    fun getUriForFile(file: File): Uri =
        FileProvider.getUriForFile(MainApplication.appContext, MainApplication.appContext.packageName + ".fileprovider", file)
    // archiver: the account's archive copies go to the archiver contact the profile names

    /** Archiving runs when the profile named an archiver and the build supports archiving. */
    @JvmStatic
    fun isArchiverEnabled(): Boolean =
        !getArchiverUid().isNullOrEmpty() && MainApplication.appContext.resources.getBoolean(R.bool.support_archiving)

    @JvmStatic
    fun getArchiverUid(): String? = PrivateStorage.getString(PrivateKey.ARCHIVER_CONTACT_UID).ifEmpty { null }

    @JvmStatic
    fun getArchiverName(): String? = PrivateStorage.getString(PrivateKey.ARCHIVER_CONTACT_ALIAS).ifEmpty { null }

    // contacts and groups
    /** The aliases, one a line, as the aliases dialog shows them. */
    @JvmStatic
    fun join(items: List<String>): String = items.joinToString("\n")

    /** Tells the shown activity that the user touched it. */
    @JvmStatic
    fun onUserInteraction() {
        MainApplication.currentActivity?.onUserInteraction()
    }

    /** While a request runs the refresh item shows and the button that started it is off. */
    @JvmStatic
    fun setLoading(loading: Boolean, menu: Menu?, activity: Activity?, button: View?, refreshItem: MenuItem?) {
        refreshItem?.isVisible = loading
        button?.isEnabled = !loading
    }

    /** A PBX is reached through an alias marked _pbx. */
    @JvmStatic
    fun isPbxContact(contact: DbContact): Boolean =
        contact.getAliases().orEmpty().any { it.name.orEmpty().lowercase().contains("_pbx") }

    /** The archiver contact the profile names. */
    @JvmStatic
    fun isArchiverContact(contact: DbContact): Boolean = contact.uid == getArchiverUid()
    /** The archiver the profile named, as stored: fingerprint, uid and alias (null when none). */
    val fingerprint: String?
        get() = PrivateStorage.getString(PrivateKey.ARCHIVER_CONTACT_FINGERPRINT).ifEmpty { null }
    val uid: String?
        get() = getArchiverUid()
    val alias: String?
        get() = getArchiverName()

    /** A newly named archiver's key is no longer waiting to be sent. */
    fun clearPending() = PrivateStorage.putBoolean(PrivateKey.ARCHIVER_KEY_CHANGED, false)

    /** The archiver's key changed: the user's key goes to the archiver again. */
    @JvmStatic
    fun handleKeyChanged() {
        clearPending()
        val archiver = (CsgProvider.contactRepository as ContactRepositoryImpl).getContactByUid(getArchiverUid() ?: return) ?: return
        CsgProvider.conversationsAgent.sendKeyUp(archiver)
    }

    /** Forgets the archiver, so that the next profile names it afresh. */
    fun reset() {
        PrivateStorage.putString(PrivateKey.ARCHIVER_CONTACT_FINGERPRINT, "")
        PrivateStorage.putString(PrivateKey.ARCHIVER_CONTACT_UID, "")
        PrivateStorage.putString(PrivateKey.ARCHIVER_CONTACT_ALIAS, "")
    }
}
