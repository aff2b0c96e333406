package com.soltavia.csg4

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.components.CsgOnboardingTextInputLayout
import com.soltavia.csg4.modules.splash.CsgStartupActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/**
 * What a user does on the device, for the tests: the launcher's start, the screens the app opens
 * from the intents it sends, taps and typing; sign-up and sign-in through their screens.
 */
object AppUser {

    /** The launcher's start (or another app's intent to the app); the screen in front once the splash is over. */
    @JvmStatic @JvmOverloads
    fun startTheApp(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): Activity {
        val splash = open(intent.setClass(RuntimeEnvironment.getApplication(), CsgStartupActivity::class.java))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        return next(splash)
    }

    /** From the start's screen (the launcher's, unless given): the licence ticked (unless it was), then the button. */
    @JvmStatic @JvmOverloads
    fun acceptLicence(button: Int, start: Activity = startTheApp()): Activity = start.also {
        val licence = it.findViewById<android.widget.CheckBox>(R.id.check_license_agreement)
        if (licence.visibility == View.VISIBLE && !licence.isChecked) tap(licence)
        tap(it.findViewById(button))
    }

    /** The sign-in screen, reached from the start, with the private server typed in. */
    @JvmStatic @JvmOverloads
    fun signInScreen(serverUrl: String, start: Activity = startTheApp()) = next(acceptLicence(R.id.sign_in_button, start)).also {
        tap(it.findViewById(R.id.private_server_toggle))
        type(it, R.id.private_server_input_layout, serverUrl)
    }

    /** A new account through the sign-up screen, the microphone allowed; the completed screen. */
    @JvmStatic @JvmOverloads
    fun signUp(serverUrl: String, firstName: String, lastName: String, email: String, password: String, start: Activity = startTheApp()): Activity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val signUp = next(acceptLicence(R.id.create_account_button, start))
        // what a private server is
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE))
        tap(signUp.findViewById(R.id.private_server_toggle))
        type(signUp, R.id.first_name_input_layout, firstName)
        type(signUp, R.id.last_name_input_layout, lastName)
        type(signUp, R.id.account_input_layout, email)
        type(signUp, R.id.password_input_layout, password)
        type(signUp, R.id.verify_password_input_layout, password)
        type(signUp, R.id.private_server_input_layout, serverUrl)
        tap(signUp.findViewById(R.id.sign_up_button))
        // the first time, the app says why it needs the microphone
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { tap(it.getButton(DialogInterface.BUTTON_POSITIVE)) }
        return open(started(signUp))
    }

    /** Signs in from the launcher through the sign-in screen; the home screen the app then opens. */
    @JvmStatic @JvmOverloads
    fun signIn(serverUrl: String, email: String, password: String, start: Activity = startTheApp()): Activity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val signIn = signInScreen(serverUrl, start)
        type(signIn, R.id.username_input_layout, email)
        type(signIn, R.id.password_input_layout, password)
        tap(signIn.findViewById(R.id.sign_in_button))
        val start = open(started(signIn))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        return next(start)
    }

    /** Settings' sign-out, confirmed: the app's restart opened; the screen it then shows. */
    @JvmStatic
    fun signOut(settings: Activity): Activity {
        tap(settings.findViewById(R.id.csg_settings_signout))
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE))
        val restart = open(started(settings))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        return next(restart)
    }

    /**
     * On the picture screen: the toolbar's gallery choice, storage allowed; the gallery's answer
     * (the picture) and the crop screen's (done) handed back to the screen, as the system hands them on.
     */
    @JvmStatic
    fun pickPicture(screen: Activity, picture: File) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val menu = screen.findViewById<Toolbar>(R.id.action_bar_toolbar).menu
        check(menu.findItem(R.id.attachment_item).isVisible)
        menu.performIdentifierAction(R.id.attachment_item, 0)
        for (answer in listOf(Intent().setData(Uri.fromFile(picture)), Intent())) {
            shadowOf(screen).receiveResult(startedForResult(screen).intent, Activity.RESULT_OK, answer)
        }
        idle()
    }

    /** Home's Contacts: adds the account by its e-mail; the conversation the app then opens. */
    @JvmStatic
    fun addContact(home: Activity, email: String): Activity {
        home.findViewById<ViewPager>(R.id.pager).setCurrentItem(1, false)
        tap(home.findViewById(R.id.add_contact_single))
        val add = next(home)
        add.findViewById<EditText>(R.id.add_contact_common_name).setText(email)
        tap(add.findViewById(R.id.add_contact_add_btn))
        return open(started(add))
    }

    /** The next screen of the app's that the activity starts (the system's, such as a permission's, are passed). */
    @JvmStatic
    fun started(activity: Activity): Intent = waitFor { shadowOf(activity).nextStartedActivity?.takeIf { it.component != null } }

    /**
     * The next screen the activity started for a result, taken from both of the application's lists
     * of starts (one keeps every start, the other those for a result), so that neither is left behind.
     */
    @JvmStatic
    fun startedForResult(activity: Activity): ShadowActivity.IntentForResult =
        waitFor { shadowOf(activity).nextStartedActivityForResult }.also { shadowOf(activity).nextStartedActivity }

    /** The screen the activity started last, opened. */
    @JvmStatic
    fun next(activity: Activity) = open(shadowOf(activity).nextStartedActivity)

    /** The screens started in this test's app, the one in front last. */
    private val screens = ArrayList<ActivityController<out Activity>>()
    private var app: Any? = null

    /** Opens the screen in front of the others, which stop; those that finished go, and all go for a new task. */
    @JvmStatic
    fun open(intent: Intent): Activity {
        if (app !== RuntimeEnvironment.getApplication()) screens.clear().also { app = RuntimeEnvironment.getApplication() }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            screens.lastOrNull()?.pause()?.stop()
            while (screens.isNotEmpty()) screens.removeAt(screens.size - 1).destroy()
        }
        val below = screens.lastOrNull()?.pause()
        val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(screen, intent).setup()
        below?.stop()
        screens.removeAll { it.get().isFinishing.also { finished -> if (finished) it.destroy() } }
        screens.add(controller)
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    @JvmStatic
    fun front(): Activity = screens.last().get()

    /** The back button: a screen that finishes goes, and the one below comes back. */
    @JvmStatic
    fun back(activity: Activity) {
        activity.onBackPressed()
        idle()
    }

    /** The screen in front goes, and the one below comes back. */
    @JvmStatic
    fun close() {
        val front = screens.removeAt(screens.size - 1).pause()
        screens.lastOrNull()?.restart()?.resume()
        front.stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper; screens in front that finished go, as the system takes them away. */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        while (screens.isNotEmpty() && app === RuntimeEnvironment.getApplication() && screens.last().get().isFinishing) close()
    }

    /** The home button, and the app opened again from the recent screens after [away]. */
    @JvmStatic
    fun leaveAndComeBack(away: Duration) {
        screens.last().pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(away)
        screens.last().restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @JvmStatic
    fun type(activity: Activity, layout: Int, text: String) {
        activity.findViewById<CsgOnboardingTextInputLayout>(layout).editText!!.setText(text)
    }

    @JvmStatic
    fun tap(view: View) {
        // A second tap within a second counts as a double tap, which the buttons drop.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        view.performClick()
        idle()
    }

    /** The system's permission screen answers the screen's request for the permission. */
    @JvmStatic
    fun answerPermission(screen: Activity, permission: String, allow: Boolean) {
        // the screens started before it are passed over
        val request = waitFor { shadowOf(screen).nextStartedActivityForResult?.takeIf { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" } }
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission)
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(permission))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
        idle()
    }

    /** Taps the row that shows the text: the view that takes the tap, or the row around it that does. */
    @JvmStatic
    fun tapRow(activity: Activity, text: String) {
        var view: View = activity.view(text)
        while (!view.hasOnClickListeners()) view = view.parent as View
        tap(view)
    }

    /** The unread counter on the Chats row that shows the text ("" for none); null while no row shows it. */
    @JvmStatic
    fun unreadCounter(home: Activity, text: String): String? {
        val row = within(find(home.findViewById(R.id.csg_conversations), text) ?: return null, R.id.conversation_layout)
        return find(row.findViewById(R.id.counter_layout), "")?.text?.toString() ?: ""
    }

    /** Runs the main looper (where the server's answers arrive) until [result] gives something, for up to 20 s. */
    @JvmStatic
    fun <T> waitFor(result: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            idle()
            result()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** The visible text view that starts with [text], a snackbar's included. */
    @JvmStatic
    fun find(view: View, text: String): TextView? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.startsWith(text) -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** The view's row (or other enclosing view) of the given id. */
    @JvmStatic
    fun within(view: View, id: Int): View = generateSequence(view) { it.parent as? View }.first { it.id == id }

    @JvmStatic
    fun Activity.view(text: String): TextView =
        find(window.decorView, text) ?: throw AssertionError("Nothing shows \"$text\" on ${javaClass.simpleName}")
}
