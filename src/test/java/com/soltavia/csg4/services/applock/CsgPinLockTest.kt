/*
 * Checks CsgPinLock's counting of wrong PINs and its relocking after time away, on an instance
 * created with PIN 1234. awayFor marks the app as left, moves Robolectric's system clock forward,
 * and marks it as returned, so isLocked afterwards depends only on that gap and the timeout. Koin
 * is stopped after each test.
 */
package com.soltavia.csg4.services.applock

import com.soltavia.csg4.storage.CsgPrivateStorage
import com.soltavia.csg4.storage.PrivateKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The PIN service's rules: attempts, and when the app locks again after being away. */
@RunWith(RobolectricTestRunner::class)
class CsgPinLockTest {

    /**
     * JUnit creates a new test object for each test, so each test starts from a new lock with PIN
     * 1234 and a full count of attempts.
     */
    private val pinLock = CsgPinLock().apply { setPin("1234") }

    @After
    fun stop() {
        stopKoin()
    }

    private fun awayFor(seconds: Long) {
        pinLock.onAppLeft()
        // Only the shadow clock moves, so the absence lasts exactly the given number of seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        pinLock.onAppReturned()
    }

    @Test
    fun wrongPinsAreCountedUntilTooManyAndTheRightOneResetsThem() {
        assertEquals(CsgPinLockResult.WRONG_PASSWORD, pinLock.checkPin("0000"))
        // One wrong PIN uses one attempt, and the right PIN restores all MAX_ATTEMPTS.
        assertEquals(CsgPinLock.MAX_ATTEMPTS - 1, pinLock.remainingAttempts)
        assertEquals(CsgPinLockResult.OK, pinLock.checkPin("1234"))
        assertEquals(CsgPinLock.MAX_ATTEMPTS, pinLock.remainingAttempts)

        // After the reset, MAX_ATTEMPTS - 1 wrong PINs are still counted as wrong, the next one
        // gives TOO_MANY_ATTEMPTS, and from then on even the right PIN is refused.
        repeat(CsgPinLock.MAX_ATTEMPTS - 1) { assertEquals(CsgPinLockResult.WRONG_PASSWORD, pinLock.checkPin("0000")) }
        assertEquals(CsgPinLockResult.TOO_MANY_ATTEMPTS, pinLock.checkPin("0000"))
        assertEquals(CsgPinLockResult.TOO_MANY_ATTEMPTS, pinLock.checkPin("1234"))
    }

    @Test
    fun theAppLocksOnlyAfterStayingAwayForTheTimeout() {
        assertFalse(pinLock.isLocked())
        assertEquals(CsgPinLockTimeoutOptions.FIVE_SECONDS, pinLock.timeout)
        // With the default FIVE_SECONDS timeout, 4 seconds away stays unlocked and 5 seconds
        // locks, so a gap equal to the timeout is enough.
        awayFor(4)
        assertFalse(pinLock.isLocked())
        awayFor(5)
        assertTrue(pinLock.isLocked())

        // The right PIN unlocks the app. With INSTANTLY, even a zero-second absence locks it
        // again.
        pinLock.checkPin("1234")
        pinLock.timeout = CsgPinLockTimeoutOptions.INSTANTLY
        awayFor(0)
        assertTrue(pinLock.isLocked())
    }

    @Test
    fun aReturnFromAnotherAppOpenedByTheAppDoesNotLockOnce() {
        // suppressNextLock spares only one return: the first minute away does not lock, the second
        // does.
        pinLock.suppressNextLock = true
        awayFor(60)
        assertFalse(pinLock.isLocked())
        awayFor(60)
        assertTrue(pinLock.isLocked())
    }

    @Test
    fun aStoredTimeoutThatIsNoOptionReadsAsTheDefault() {
        // A stored "10000" matches no option, so a new CsgPinLock reads its timeout as the
        // default.
        KoinContextHandler.get().get<CsgPrivateStorage>().putString(PrivateKey.PIN_LOCK_TIMEOUT, "10000")
        assertEquals(CsgPinLockTimeoutOptions.default, CsgPinLock().timeout)
    }

    @Test
    fun withoutAPinTheAppIsNeverLocked() {
        // Once the PIN is removed, a minute away still leaves the app unlocked, and isPinSet reads
        // false.
        pinLock.removePin()
        awayFor(60)
        assertFalse(pinLock.isPinSet())
        assertFalse(pinLock.isLocked())
    }
}
