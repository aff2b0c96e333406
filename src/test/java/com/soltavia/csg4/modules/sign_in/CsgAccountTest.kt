/*
 * Exercises onboarding from a fresh app start under RobolectricTestRunner: the licence gate, the
 * startup screen, sign-up form errors, sign-in against right and wrong passwords, an unreachable
 * port and an unrelated web server, the password reset dialog, and the microphone permission
 * screen. Before each test a new CsgStandInServer starts and the microphone permission is granted;
 * afterwards the server stops and Koin is stopped. Screens are followed through the intents
 * activities start, read with next, open and Robolectric's nextStartedActivity. Results that
 * arrive from the network are polled for with waitFor rather than expected at once.
 */
package com.soltavia.csg4.modules.sign_in

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cellcrypt.voicecypherultra.R
import com.prireto.sc3.conversations.StandInAccounts
import com.prireto.sc3.utils.Utils
import com.soltavia.csg4.AppUser.acceptLicence
import com.soltavia.csg4.AppUser.answerPermission
import com.soltavia.csg4.AppUser.back
import com.soltavia.csg4.AppUser.find
import com.soltavia.csg4.AppUser.next
import com.soltavia.csg4.AppUser.open
import com.soltavia.csg4.AppUser.signInScreen
import com.soltavia.csg4.AppUser.startTheApp
import com.soltavia.csg4.AppUser.tap
import com.soltavia.csg4.AppUser.type
import com.soltavia.csg4.AppUser.view
import com.soltavia.csg4.AppUser.waitFor
import com.soltavia.csg4.components.CsgOnboardingTextInputLayout
import com.soltavia.csg4.modules.splash.CsgStartupActivity
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import stubs.server.CsgStandInServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/**
 * A new user, from the app's start, against the stand-in server: the licence gate, sign-up, sign-in
 * and reset password. The screens are started from the intents the app sends.
 */
// sign-in runs first: the app's storage objects keep the first test's Koin for the rest of the class
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class CsgAccountTest {

    private lateinit var server: CsgStandInServer

    @Before
    fun start() {
        // Port 0 gives the server any free port, and server.url() is what the tests type in or
        // pass on.
        server = CsgStandInServer.start(0)
        // The user allows the microphone when asked (its noise seeds the keys).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun stop() {
        // Stops the server before Koin, which is stopped after every test.
        server.stop()
        stopKoin()
    }

    @Test
    fun theLicenceMustBeTickedBeforeTheUserGoesOn() {
        // startTheApp returns the first screen shown after a fresh start, which must be the
        // get-started screen.
        val getStarted = startTheApp()
        assertEquals("com.soltavia.csg4.modules.onboarding.CsgGetStartedActivity", getStarted.javaClass.name)
        val createAccount = getStarted.findViewById<View>(R.id.create_account_button)
        // Both buttons start disabled. Ticking the licence checkbox enables create-account, and by
        // the time the sign-up screen has started, EULA_ACCEPTED is stored.
        assertFalse(createAccount.isEnabled)
        assertFalse(getStarted.findViewById<View>(R.id.sign_in_button).isEnabled)

        tap(getStarted.findViewById(R.id.check_license_agreement))
        assertTrue(createAccount.isEnabled)
        tap(createAccount)
        assertEquals("com.soltavia.csg4.modules.sign_up.CsgSignUpActivity", next(getStarted).javaClass.name)
        assertTrue(GlobalStorage.getBoolean(GlobalKey.EULA_ACCEPTED))
    }

    @Test
    fun theAppLeftOnItsStartScreenOpensNothingLater() {
        // The app is launched as a launcher would start it, with MAIN and LAUNCHER on
        // CsgStartupActivity. After Back, five seconds of main-looper time pass, and the splash
        // must not have started any screen.
        val splash = open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), CsgStartupActivity::class.java))
        back(splash)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun signUpShowsWhatIsWrongThenReachesTheCompletedScreen() {
        // The next screen after what acceptLicence returns for the create-account button is
        // sign-up. Sign-up opens with a dialog, which is dismissed through its positive button.
        val signUp = next(acceptLicence(R.id.create_account_button))
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE))
        // The private server toggle is switched on so that the form also takes server.url() below.
        tap(signUp.findViewById(R.id.private_server_toggle))
        type(signUp, R.id.first_name_input_layout, "Alice")
        type(signUp, R.id.account_input_layout, "alice@example.com")
        type(signUp, R.id.password_input_layout, "Secret-Pass42")
        // The last name is left empty and the confirmation swaps the last two digits of the
        // password. The first tap must therefore show both errors, each found by its text through
        // view, which throws if the text is missing.
        type(signUp, R.id.verify_password_input_layout, "Secret-Pass24")
        type(signUp, R.id.private_server_input_layout, server.url())
        tap(signUp.findViewById(R.id.sign_up_button))
        signUp.view("Last name needs at least 2 characters.")
        signUp.view("The passwords differ.")

        // With the last name filled and the confirmation matching, the second tap goes past
        // validation.
        type(signUp, R.id.last_name_input_layout, "Smith")
        type(signUp, R.id.verify_password_input_layout, "Secret-Pass42")
        tap(signUp.findViewById(R.id.sign_up_button))
        // First time: the app says why it needs the microphone.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE))
        // The screen has also asked for the accounts (no component: the system's permission screen).
        waitFor { shadowOf(signUp).nextStartedActivity?.takeIf { it.component != null } }.let { completed ->
            assertEquals("com.soltavia.csg4.modules.sign_up_completed.CsgSignUpCompletedActivity", completed.component!!.className)
            // Opening the completed screen must show the message naming the address that signed
            // up.
            open(completed).view("We sent an e-mail to alice@example.com")
        }
        // Once the completed screen has been started, the sign-up screen is finishing.
        assertTrue(signUp.isFinishing)
    }

    @Test
    fun signInRefusesAWrongPasswordAndLetsTheRightOneIn() {
        // account creates the user on the server directly, so sign-in runs without the sign-up
        // screens.
        account("bob@example.com", "Right-Pass42")
        val signIn = signInScreen(server.url())
        type(signIn, R.id.username_input_layout, "bob@example.com")
        type(signIn, R.id.password_input_layout, "Wrong-Pass42")
        tap(signIn.findViewById(R.id.sign_in_button))
        // The wrong password must bring the error text into the window, polled for because the
        // answer comes back from the server.
        waitFor { find(signIn.window.decorView, "The e-mail address or password is wrong.") }

        type(signIn, R.id.password_input_layout, "Right-Pass42")
        tap(signIn.findViewById(R.id.sign_in_button))
        // The right password starts the next screen and sets IS_REGISTER_COMPLETE. After five
        // seconds of main-looper time, that screen must have started home.
        val start = open(waitFor { shadowOf(signIn).nextStartedActivity })
        assertTrue(GlobalStorage.getBoolean(GlobalKey.IS_REGISTER_COMPLETE))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("com.soltavia.csg4.modules.home.CsgHomeActivity", shadowOf(start).nextStartedActivity.component!!.className)
    }

    @Test
    fun signInWithTheServerDownShowsTheNetworkError() {
        // a loopback port that nothing listens on
        val closed = java.net.ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }
        val signIn = signInScreen(closed)
        type(signIn, R.id.username_input_layout, "bob@example.com")
        type(signIn, R.id.password_input_layout, "Right-Pass42")
        tap(signIn.findViewById(R.id.sign_in_button))
        waitFor { find(signIn.window.decorView, "There is a problem with the network. Try again.") }
    }

    @Test
    fun signInWithAWebServerAtTheAddressSaysItsReplyIsUnexpected() {
        // not the app's server: a web server answering every request with a page, as a success, then as an error
        val hits = AtomicInteger()
        // Read by the handler on every request, so changing it between rounds changes the reply's
        // status.
        var status = 200
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path gets the same small HTML page with Connection: close, after the request body
        // has been read in full.
        web.createContext("/") { exchange ->
            exchange.requestBody.use { it.readBytes() }
            hits.incrementAndGet()
            val page = "<html>hello</html>".toByteArray()
            exchange.responseHeaders.add("Connection", "close")
            exchange.sendResponseHeaders(status, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        web.start()
        try {
            val signIn = signInScreen("http://127.0.0.1:${web.address.port}/")
            type(signIn, R.id.username_input_layout, "bob@example.com")
            type(signIn, R.id.password_input_layout, "Right-Pass42")
            // The same press is tried with a 200 and then a 404. hits must rise above the count
            // taken before the tap, which shows the page was actually fetched. Then the
            // unexpected-response text must show with the sign-in button enabled again, so the
            // first round ends with the form ready for the second press.
            for (code in listOf(200, 404)) {
                status = code
                val before = hits.get()
                tap(signIn.findViewById(R.id.sign_in_button))
                waitFor { (hits.get() > before).takeIf { it } }
                waitFor { find(signIn.window.decorView, "Secure Messenger received an unexpected response from the server.")?.takeIf { signIn.findViewById<View>(R.id.sign_in_button).isEnabled } }
            }
        } finally {
            // In finally, so the web server's port is released even when an assertion fails; 0
            // means it stops without waiting.
            web.stop(0)
        }
    }

    @Test
    fun theResetPasswordSendsTheMail() {
        // Creates Carol's account on the server first, so the reset has an existing account to
        // name.
        account("carol@example.com", "Right-Pass42")
        val signIn = signInScreen(server.url())
        type(signIn, R.id.username_input_layout, "carol@example.com")
        // The reset dialog opens with the e-mail typed on the sign-in form already filled in,
        // which the assertion below checks.
        tap(signIn.findViewById(R.id.forgot_pass_button))
        val reset = ShadowDialog.getLatestDialog()
        assertEquals("carol@example.com", reset.findViewById<CsgOnboardingTextInputLayout>(R.id.email_input_layout).editText!!.text.toString())
        // The dialog's own server field is set so the reset goes to this test's server.
        reset.findViewById<CsgOnboardingTextInputLayout>(R.id.private_server_input_layout).editText!!.setText(server.url())
        tap(reset.findViewById(R.id.reset_password_button))
        // Waits until any toast is shown. The toast must be the reset confirmation, and the dialog
        // must have closed.
        waitFor { ShadowToast.getTextOfLatestToast() }
        assertEquals("An e-mail to reset your password is on its way.", ShadowToast.getTextOfLatestToast())
        assertFalse(reset.isShowing)
    }

    @Test
    fun theMicrophoneScreenClosesAsSoonAsTheMicrophoneIsAllowedAfterARefusal() {
        // Denying overrides the grant made in start, so the sign-in path reaches the microphone
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // Two screens after the licence step for sign-in comes the microphone permission screen.
        val mic = next(next(acceptLicence(R.id.sign_in_button)))
        assertEquals("com.soltavia.csg4.modules.sign_in.mic_permission.CsgMicPermissionActivity", mic.javaClass.name)
        tap(mic.findViewById(R.id.ok_button))
        // After a refusal the screen stays open and shows why calls need the microphone.
        answerPermission(mic, Manifest.permission.RECORD_AUDIO, false)
        waitFor { find(mic.window.decorView, "Calls need the microphone") }
        assertFalse(mic.isFinishing)

        tap(mic.findViewById(R.id.ok_button))
        // Allowing it on the second request is enough for the screen to finish.
        answerPermission(mic, Manifest.permission.RECORD_AUDIO, true)
        waitFor { mic.isFinishing.takeIf { it } }
    }

    /** An account on the server, with the password as the app sends it (its SHA-256, in hex). */
    private fun account(email: String, password: String) {
        // The request body is built by hand with fixed names, so the e-mail and password must not
        // contain a quote or backslash. The whole hash, from offset 0 to its length, goes into
        // enc_password as hex.
        val hash = Utils.sha256(password)
        StandInAccounts.call(server, "POST", "user/signup",
            "{\"email\":\"$email\",\"enc_password\":\"${Utils.toHex(hash, 0, hash.size)}\",\"first_name\":\"A\",\"last_name\":\"B\"}")
    }
}
