/*
 * Drives the settings screens of a signed-in account under AppProcessRunner, with a new
 * CsgStandInServer and CsgStandInSwitch for each test that are stopped, along with Koin,
 * afterwards. Each test opens settings through the home toolbar's menu and then follows screens
 * with openNext, which takes the screen the front activity last started, so each step has to come
 * in the order the app starts screens. The tap helper climbs to the nearest clickable ancestor and
 * then drains the main looper, so a tap's effects are in place before the next assertion. The view
 * and switch helpers find a view by a text prefix, walking the window's view tree depth first.
 */
package com.soltavia.csg4.modules.settings

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.cellcrypt.voicecypherultra.R
import com.prireto.sc3.conversations.StandInAccounts
import com.prireto.sc3.profile.UserCryptoDetails
import com.soltavia.csg4.AppUser
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import com.soltavia.csg4.AppProcessRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.callswitch.CsgStandInSwitch
import stubs.server.CsgStandInServer
import java.time.Duration

/**
 * A signed-in user opens settings from home and goes through its screens, and turns the PIN lock
 * on. The screens are started from the intents the app sends, each by the class the intent names.
 */
@RunWith(AppProcessRunner::class)
class CsgSettingsTest {

    private lateinit var server: CsgStandInServer
    private lateinit var callSwitch: CsgStandInSwitch
    private lateinit var home: Activity

    /** Alice, signed up and in from the app's start. */
    @Before
    fun signedIn() {
        // Port 0 lets each side take any free port, so the real addresses are read back
        // afterwards: the server is given the switch's address from callSwitch.address().
        server = CsgStandInServer.start(0)
        callSwitch = CsgStandInSwitch.start(0)
        server.switchAddress = callSwitch.address()
        AppUser.signUp(server.url(), "Alice", "Smith", "alice@example.com", "Secret-Pass42")
        // The same credentials used for sign-up sign in; signIn returns the home screen, which
        // openSettings later uses as its starting point.
        home = AppUser.signIn(server.url(), "alice@example.com", "Secret-Pass42")
    }

    @After
    fun closeAll() {
        // Clears any PIN the PIN-lock test set, before the switch, the server and Koin are
        // stopped.
        CsgProvider.pinLockManager.removePin()
        callSwitch.stop()
        server.stop()
        stopKoin()
    }

    @Test
    fun theUserSeesTheProfileAndOpensEverySettingsScreen() {
        val settings = openSettings()
        // view throws an AssertionError when no TextView starts with the text, so this loop checks
        // that each profile line is shown. Because "Version " is matched as a prefix, it matches
        // whatever version follows it.
        for (text in listOf("Alice Smith", "alice@example.com", "Available", "Version ")) settings.view(text)
        // Each row opens its screen, whose toolbar title must equal the row's label exactly. close
        // returns to settings before the next row, so every label is searched for on the same
        // settings activity.
        for (title in ITEMS) {
            tap(settings.view(title))
            val screen = openNext()
            assertEquals(title, screen.findViewById<Toolbar>(R.id.csg_basic_toolbar).title)
            if (title == "About") {
                // Only About has a Licences entry, and tapping it must raise an alert dialog with
                // that title.
                tap(screen.view("Licences"))
                assertEquals("Licences", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
            }
            close()
        }
    }

    @Test
    fun settingsTurnedOffStayOff() {
        val settings = openSettings()
        // takeIf turns false into null, so waitFor gets null until the signalling reports
        // connected, and the connection row is tapped only once the account is online.
        AppUser.waitFor { CsgProvider.signalling.isConnected().takeIf { it } }
        // A single tap on the connection row sets the stored OFFLINE_BY_USER flag and changes the
        // row's text to Offline.
        tap(settings.findViewById(R.id.csg_settings_connection))
        assertTrue(PrivateStorage.getBoolean(PrivateKey.OFFLINE_BY_USER))
        assertEquals("Offline", settings.findViewById<TextView>(R.id.csg_settings_connection_text).text)
        // offline, the account leaves the switch: a call to it does not get through
        AppUser.waitFor { (!CsgProvider.signalling.isConnected()).takeIf { it } }
        // A phone registered as "bob" on the same switch calls the user's stored uid. The id that
        // call returns must come back in the BYE line.
        val bob = CsgStandInSwitch.Phone(callSwitch.address(), "bob")
        val call = bob.call(PrivateStorage.getString(PrivateKey.USER_UID))
        assertEquals("BYE $call 6", bob.next("BYE"))
        bob.close()

        // The Bluetooth switch is tapped once from its default, the Calls screen is closed and
        // opened again, and the new screen must show it unchecked, with the stored BLUETOOTH flag
        // false as well.
        tap(settings.view("Calls"))
        tap(openNext().switch("Use Bluetooth for calls"))
        close()
        tap(settings.view("Calls"))
        assertFalse(openNext().switch("Use Bluetooth for calls").isChecked)
        assertFalse(PrivateStorage.getBoolean(PrivateKey.BLUETOOTH))
    }

    @Test
    fun signingOutRemovesTheAccountAndTheNextAccountStartsClean() {
        // Alice writes to her new contact Carol, whose app answers the key exchange
        val carol = StandInAccounts.account(server, "carol@example.org")
        // addContact returns the chat screen for the new contact, where the first message is typed
        // and sent.
        val chat = AppUser.addContact(home, "carol@example.org")
        chat.findViewById<EditText>(R.id.chat_box).setText("Hello Carol")
        AppUser.tap(chat.findViewById(R.id.send_button))
        // The key exchange is answered with keys from a new UserCryptoDetails, addressed to
        // Alice's e-mail.
        StandInAccounts.answerKeyExchange(server, carol, UserCryptoDetails(), "alice@example.com")
        AppUser.back(chat)
        // find returns null while nothing matches, so each waitFor here lasts until Carol's row
        // shows: first in contacts, then in conversations.
        AppUser.waitFor { AppUser.find(home.findViewById(R.id.csg_contacts), "carol") }
        // Moves to the first page without animation, the page that holds the conversations list.
        home.findViewById<ViewPager>(R.id.pager).setCurrentItem(0, false)
        AppUser.waitFor { AppUser.find(home.findViewById(R.id.csg_conversations), "carol") }

        val settings = openSettings()
        // Alice's fingerprint is kept so the next account's fingerprint can be compared with it at
        // the end.
        val aliceKey = settings.findViewById<TextView>(R.id.csg_settings_fingerprint).text.toString()
        // signOut returns the get-started screen that sign-out leaves in front.
        val getStarted = AppUser.signOut(settings)
        // After sign-out the registration flag is cleared, the stored uid reads empty, and both
        // settings and home must already be destroyed.
        assertFalse(GlobalStorage.getBoolean(GlobalKey.IS_REGISTER_COMPLETE))
        assertEquals("", PrivateStorage.getString(PrivateKey.USER_UID))
        assertEquals("com.soltavia.csg4.modules.onboarding.CsgGetStartedActivity", getStarted.javaClass.name)
        assertTrue(settings.isDestroyed && home.isDestroyed)

        // Bob, on the same device: his own key, none of Alice's contacts or texts
        AppUser.signUp(server.url(), "Bob", "Jones", "bob@example.com", "Secret-Pass42", getStarted)
        home = AppUser.signIn(server.url(), "bob@example.com", "Secret-Pass42")
        AppUser.waitFor { AppUser.find(home.window.decorView, "No conversations yet") }
        // his contacts listed: only the group gateway his profile names
        AppUser.waitFor { AppUser.find(home.findViewById(R.id.csg_contacts), "groups@ecs.gateway") }
        // The absence check needs find to return null for Carol in Bob's contacts.
        assertNull(AppUser.find(home.findViewById(R.id.csg_contacts), "carol"))
        // Settings opened from Bob's home must show a fingerprint different from Alice's.
        assertNotEquals(aliceKey, openSettings().findViewById<TextView>(R.id.csg_settings_fingerprint).text.toString())
    }

    @Test
    fun thePinLockAsksForThePinWhenTheAppComesBackAfterTheTimeout() {
        // Turning on the PIN lock switch starts a setup screen. The same PIN typed twice completes
        // it, so the screen finishes with RESULT_OK.
        tap(openSettings().view("PIN lock"))
        val pinSettings = openNext()
        tap(pinSettings.switch("PIN lock"))
        val setup = openNext()
        typePin(setup, "1234")
        typePin(setup, "1234")
        assertTrue(setup.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(setup).resultCode)
        close()
        // After setup closes, the switch on the PIN settings screen still reads on.
        assertTrue(pinSettings.switch("PIN lock").isChecked)

        // The app goes to the background, and comes back after the timeout (5 seconds).
        AppUser.leaveAndComeBack(Duration.ofSeconds(6))
        // The lock screen is the screen started by whichever activity is in front when the app
        // returns.
        val lock = openNext()
        assertEquals("com.soltavia.csg4.modules.applock.CsgPinLockActivity", lock.javaClass.name)

        // A wrong PIN keeps the lock open and starts an animation on the keypad. It leaves 9
        // attempts, one fewer than CsgPinLock.MAX_ATTEMPTS, as CsgPinLockTest also checks.
        typePin(lock, "9999")
        assertFalse(lock.isFinishing)
        assertNotNull(lock.findViewById<View>(R.id.csg_pinlock_keyboard).animation)
        assertEquals(9, CsgProvider.pinLockManager.remainingAttempts)

        typePin(lock, "1234")
        assertTrue(lock.isFinishing)
        close()
        // no second lock (the system's screens, such as the battery prompt's, aside)
        assertNull(generateSequence { shadowOf(pinSettings).nextStartedActivity }.firstOrNull { it.component != null })
    }

    private fun openSettings(): Activity {
        // Fires the settings item of the home toolbar's menu directly. The screen it starts is
        // then taken from home.
        home.findViewById<Toolbar>(R.id.csg_basic_toolbar).menu.performIdentifierAction(R.id.settings, 0)
        return AppUser.next(home)
    }

    /** The screen the one in front started. */
    private fun openNext() = AppUser.next(AppUser.front())

    /**
     * Closes the front screen so the one below it is in front again.
     */
    private fun close() = AppUser.close()

    private fun typePin(activity: Activity, pin: String) {
        for (digit in pin) {
            // getIdentifier looks up each key by the name csg_pinlock_number followed by the
            // digit. A character with no such id gives 0, findViewById then finds nothing, and the
            // click fails.
            activity.findViewById<View>(activity.resources.getIdentifier("csg_pinlock_number$digit", "id", activity.packageName)).performClick()
        }
    }

    private fun tap(view: View) {
        var target = view
        // A label found by its text is often a child of the clickable row, so the climb stops at
        // the first CompoundButton or view with a click listener. The cast fails if the root is
        // passed without finding one.
        while (target !is CompoundButton && !target.hasOnClickListeners()) target = target.parent as View
        target.performClick()
        // Runs what the click posted to the main thread, so its results can be checked at once.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Activity.view(text: String): View = view(text, TextView::class.java)

    private fun Activity.switch(text: String) = view(text, CompoundButton::class.java)

    /**
     * The AssertionError names the text and the activity's class, so a failed lookup shows which
     * screen lacked it.
     */
    private fun <T : TextView> Activity.view(text: String, type: Class<T>): T =
        find(window.decorView, text, type) ?: throw AssertionError("Nothing shows \"$text\" on ${javaClass.simpleName}")

    /**
     * Checks the view itself first and then its children in child order, depth first, so the first
     * match in tree order wins. A match has the requested type and text that starts with the given
     * text.
     */
    private fun <T : TextView> find(view: View, text: String, type: Class<T>): T? = when {
        type.isInstance(view) && (view as TextView).text.startsWith(text) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), text, type) }.firstOrNull()
        else -> null
    }

    companion object {
        /**
         * The settings rows in the order the first test opens them. Each label must also be the
         * toolbar title of the screen that row opens.
         */
        val ITEMS = listOf("Preferences", "Notifications and sounds", "PIN lock", "Calls", "Battery management", "Backup", "Troubleshooting", "About")
    }
}
