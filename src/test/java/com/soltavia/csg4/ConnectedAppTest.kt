package com.soltavia.csg4

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cellcrypt.voicecypherultra.R
import com.google.gson.JsonObject
import com.prireto.sc3.conversations.StandInAccounts
import com.prireto.sc3.crypto.sCore
import com.prireto.sc3.profile.UserCryptoDetails
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbKeyExchangeType
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.soltavia.csg4.AppUser.next
import com.soltavia.csg4.AppUser.open
import com.soltavia.csg4.AppUser.signIn
import com.soltavia.csg4.AppUser.signUp
import com.soltavia.csg4.AppUser.tap
import com.soltavia.csg4.AppUser.waitFor
import com.soltavia.csg4.modules.messaging.holder.CsgTextMessageViewHolder
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import com.soltavia.csg4.services.csgDefaultModule
import com.soltavia.csg4.services.database.DBManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.core.context.unloadKoinModules
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import stubs.server.CsgStandInServer
import java.time.Duration

/**
 * A new user from the app's start against the stand-in server: signed up and in through the
 * screens, the app connects, registers for push and fetches what a push announces. Bob is another
 * account whose app is played here by his fetches and sends.
 */
@RunWith(AppProcessRunner::class)
class ConnectedAppTest {
    private lateinit var server: CsgStandInServer
    private lateinit var bob: Array<String>
    private val bobKeys = UserCryptoDetails()

    @Before
    fun start() {
        server = CsgStandInServer.start(0)
        bob = StandInAccounts.account(server, "bob@example.org")
    }

    @After
    fun stop() {
        server.stop()
        stopKoin()
    }

    private val core get() = (CsgProvider.cryptoService as CryptoServiceImpl).cryptoCore as sCore

    /** Bob's app fetching until a message of the type comes. */
    private fun bobGets(mimeType: String): JsonObject =
        waitFor { StandInAccounts.fetch(server, bob).firstOrNull { it["mime_type"].asString == mimeType } }

    /** The conversation's rows, top to bottom. */
    private fun rows(chat: Activity): List<RecyclerView.ViewHolder> {
        val list = chat.findViewById<RecyclerView>(R.id.messages_list)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.sortedBy { it.itemView.top }
    }

    /** The conversation's texts, top to bottom. */
    private fun texts(chat: Activity) = rows(chat).filterIsInstance<CsgTextMessageViewHolder>()

    /** The conversation's texts and its "New messages" tag, top to bottom. */
    private fun shown(chat: Activity) = rows(chat).mapNotNull {
        if (it is CsgTextMessageViewHolder) it.msgContent.text.toString() else AppUser.find(it.itemView, "New messages")?.text?.toString()
    }

    @Test
    fun aNewUserTalksToANewContactThroughPushesAndFetches() {
        signUp(server.url(), "Ann", "Lee", "ann@example.org", "Secret-Pass42")
        val home = signIn(server.url(), "ann@example.org", "Secret-Pass42")
        assertEquals("Connected", home.findViewById<Toolbar>(R.id.csg_basic_toolbar).subtitle)

        // Contacts: add Bob by his e-mail; his conversation opens, where Ann writes to him
        val chat = AppUser.addContact(home, "bob@example.org")
        chat.findViewById<EditText>(R.id.chat_box).setText("Hello Bob")
        tap(chat.findViewById(R.id.send_button))

        // Bob's app gets her key and answers with his; her app, pushed, fetches it and sends the text
        val annKey = StandInAccounts.answerKeyExchange(server, bob, bobKeys, "ann@example.org")
        val text = bobGets("text/plain")["body"].asString
        assertEquals("Hello Bob", String(core.decryptAndVerify(text, annKey, bobKeys.privateKey).data))

        // Bob answers: pushed, her app shows it in Chats and notifies it; the conversation it opens
        // shows both texts, hers marked delivered by the statuses fetched with his, its
        // notification gone
        AppUser.back(chat)
        val garbled = StandInAccounts.send(server, bob, "ann@example.org", "text/plain", "not sealed")
        StandInAccounts.send(server, bob, "ann@example.org", "text/plain", String(core.signAndEncrypt("Hi Ann", bobKeys.privateKey, annKey).data))
        home.findViewById<ViewPager>(R.id.pager).setCurrentItem(0, false)
        val row = waitFor { AppUser.find(home.findViewById(R.id.csg_conversations), "Hi Ann") }
        val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // the row shows before the notification is posted (another thread)
        waitFor { shadowOf(notifications).allNotifications.takeIf { it.size == 1 } }
        tap(AppUser.within(row, R.id.conversation_layout))
        val conversation = next(home)
        waitFor { texts(conversation).map { it.msgContent.text.toString() }.takeIf { it == listOf("Hello Bob", "Hi Ann") } }
        waitFor { texts(conversation)[0].statusIcon.drawable?.let { shadowOf(it).createdFromResId == R.drawable.delivered_tick }?.takeIf { it } }
        assertEquals(0, shadowOf(notifications).allNotifications.size)
        // one that can't be opened is refused, and not kept
        assertEquals("X", StandInAccounts.status(server, bob, garbled))
    }

    /**
     * Ann writes to Carl and Bob, whose keys she lacks, and goes offline and online again on
     * Settings, which fetches the statuses of what she sent: her key request to Carl, whose app
     * fetches eight days on and never answers, has expired on the server, and so has her text to
     * him; her answer to the key request Bob's app sent her has been delivered, and her text to
     * him goes out.
     */
    @Test
    @Config(instrumentedPackages = ["stubs.server"]) // the server's clock is Robolectric's, which the test moves on
    fun sentKeyExchangesExpiredOrDeliveredOnTheServerExpireOrSendTheTextsThatWait() {
        val carl = StandInAccounts.account(server, "carl@example.org")
        signUp(server.url(), "Ann", "Lee", "ann@example.org", "Secret-Pass42")
        val home = signIn(server.url(), "ann@example.org", "Secret-Pass42")
        for (name in listOf("carl", "bob")) {
            val chat = AppUser.addContact(home, "$name@example.org")
            chat.findViewById<EditText>(R.id.chat_box).setText("Hello $name")
            tap(chat.findViewById(R.id.send_button))
            AppUser.back(chat)
        }
        // her key requests to both on the server (the group gateway's, which it answers at once, may be delivered by now)
        val keyRequestSent = { uid: String -> CsgProvider.storageAgent.keyExchangeDao.queryRaw("").any { (it as DbKeyExchange).exchangeType == DbKeyExchangeType.KEY_UP
                && it.status == DbMessageStatus.SENT && CsgProvider.storageAgent.conversationDao.load(it.conversationId).getContact().uid == uid } }
        waitFor { (keyRequestSent(carl[0]) && keyRequestSent(bob[0])).takeIf { it } }
        val annKey = StandInAccounts.exchangeKeys(server, bob, bobKeys, "ann@example.org", home)
        ShadowSystemClock.advanceBy(Duration.ofDays(8))
        StandInAccounts.fetch(server, carl)

        home.findViewById<Toolbar>(R.id.csg_basic_toolbar).menu.performIdentifierAction(R.id.settings, 0)
        val settings = next(home)
        repeat(2) { tap(settings.findViewById(R.id.csg_settings_connection)) }
        assertEquals("Hello bob", String(core.decryptAndVerify(bobGets("text/plain")["body"].asString, annKey, bobKeys.privateKey).data))
        waitFor { CsgProvider.storageAgent.messageDao.queryRaw("").singleOrNull { it.content == "Hello carl" && it.status == DbMessageStatus.EXPIRED } }
    }

    @Test
    fun chatsCountsTheTextsNotReadUntilTheConversationIsOpened() {
        signUp(server.url(), "Ann", "Lee", "ann@example.org", "Secret-Pass42")
        val home = signIn(server.url(), "ann@example.org", "Secret-Pass42")
        val chat = AppUser.addContact(home, "bob@example.org")
        val annKey = StandInAccounts.exchangeKeys(server, bob, bobKeys, "ann@example.org", chat)
        AppUser.back(chat)
        home.findViewById<ViewPager>(R.id.pager).setCurrentItem(0, false)
        val bobSends = { text: String -> StandInAccounts.send(server, bob, "ann@example.org", "text/plain", String(core.signAndEncrypt(text, bobKeys.privateKey, annKey).data)) }
        val open = { preview: String -> tap(AppUser.within(AppUser.find(home.findViewById(R.id.csg_conversations), preview)!!, R.id.conversation_layout)); next(home) }

        // Bob's two texts count 2 on his row; opened, they show under "New messages" and are read
        bobSends("one")
        bobSends("two")
        waitFor { AppUser.unreadCounter(home, "two")?.takeIf { it == "2" } }
        val first = open("two")
        waitFor { shown(first).takeIf { it == listOf("New messages", "one", "two") } }
        AppUser.back(first)
        waitFor { AppUser.unreadCounter(home, "two")?.takeIf { it == "" } }

        // a third counts 1; opened again, "New messages" stands above it alone
        bobSends("three")
        waitFor { AppUser.unreadCounter(home, "three")?.takeIf { it == "1" } }
        val again = open("three")
        waitFor { shown(again).takeIf { it == listOf("one", "two", "New messages", "three") } }
    }

    /** Bob and Carl each write to Ann; she deletes Bob's conversation on Chats: its notification goes, Carl's stays. */
    @Test
    fun aConversationDeletedOnChatsTakesOnlyItsOwnNotification() {
        val carl = StandInAccounts.account(server, "carl@example.org")
        signUp(server.url(), "Ann", "Lee", "ann@example.org", "Secret-Pass42")
        val home = signIn(server.url(), "ann@example.org", "Secret-Pass42")
        for ((account, keys) in listOf(bob to bobKeys, carl to UserCryptoDetails())) {
            val name = if (account === bob) "bob" else "carl"
            val chat = AppUser.addContact(home, "$name@example.org")
            val annKey = StandInAccounts.exchangeKeys(server, account, keys, "ann@example.org", chat)
            AppUser.back(chat)
            StandInAccounts.send(server, account, "ann@example.org", "text/plain", String(core.signAndEncrypt("Hi from $name", keys.privateKey, annKey).data))
        }
        home.findViewById<ViewPager>(R.id.pager).setCurrentItem(0, false)
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        val shown = { notifications.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }.sorted() }
        waitFor { shown().takeIf { it == listOf("Hi from bob", "Hi from carl") } }

        AppUser.within(waitFor { AppUser.find(home.findViewById(R.id.csg_conversations), "Hi from bob") }, R.id.conversation_layout).performLongClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitFor { shown().takeIf { "Hi from bob" !in it } }
        assertEquals(listOf("Hi from carl"), shown())
    }

    @Test
    fun theAppStartedAgainInANewProcessOpensTheAccount() {
        signUp(server.url(), "Ann", "Lee", "ann@example.org", "Secret-Pass42")
        AppUser.back(AppUser.addContact(signIn(server.url(), "ann@example.org", "Secret-Pass42"), "bob@example.org"))
        // the process ends (its database closes, its objects go), and the launcher starts the app again
        DBManager.close()
        unloadKoinModules(csgDefaultModule)
        loadKoinModules(csgDefaultModule)
        CsgProvider.isInitialized = false
        val home = AppUser.startTheApp()
        assertEquals("Connected", home.findViewById<Toolbar>(R.id.csg_basic_toolbar).subtitle)
        home.findViewById<ViewPager>(R.id.pager).setCurrentItem(1, false)
        waitFor { AppUser.find(home.findViewById(R.id.csg_contacts), "bob@example.org") }
    }
}
