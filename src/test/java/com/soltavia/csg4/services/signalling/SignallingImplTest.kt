package com.soltavia.csg4.services.signalling

import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.connection.ConnectionControllerImpl
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import stubs.callswitch.CsgStandInSwitch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The account registers with the switch while connected, takes its calls, and leaves when offline. */
@RunWith(RobolectricTestRunner::class)
class SignallingImplTest {
    private lateinit var callSwitch: CsgStandInSwitch

    @Before
    fun setUp() {
        callSwitch = CsgStandInSwitch.start(0)
        GlobalStorage.setBoolean(GlobalKey.IS_REGISTER_COMPLETE, true)
        PrivateStorage.putString(PrivateKey.USER_UID, "alice")
        PrivateStorage.putString(PrivateKey.SWITCH_URL, callSwitch.address())
    }

    @After
    fun tearDown() {
        callSwitch.stop()
        stopKoin()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(condition())
    }

    @Test
    fun registersWhileConnectedAndTakesCalls() {
        val signalling = CsgProvider.signalling
        val events = LinkedBlockingQueue<List<String>>()
        signalling.callEvents.addListener { events.add(it) }
        val controller = CsgProvider.connectionController as ConnectionControllerImpl
        controller.start()
        waitFor { signalling.isConnected() }

        val bob = CsgStandInSwitch.Phone(callSwitch.address(), "bob")
        val callId = bob.call("alice")
        assertEquals(listOf("INVITE", callId, "bob", "-"), events.poll(10, TimeUnit.SECONDS))

        PrivateStorage.putBoolean(PrivateKey.OFFLINE_BY_USER, true)
        controller.notifyStateChanged()
        waitFor { !signalling.isConnected() }
        // the ringing call is lost, and the switch no longer reaches alice
        assertEquals("BYE $callId 7", bob.next("BYE"))
        val offline = bob.call("alice")
        assertEquals("BYE $offline 6", bob.next("BYE"))
    }
}
