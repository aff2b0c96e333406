/*
 * Lock timeout choices, each pairing a delay in milliseconds with a string resource for its label;
 * FIVE_SECONDS is the default.
 */
package com.soltavia.csg4.services.applock

import com.cellcrypt.voicecypherultra.R
import java.util.concurrent.TimeUnit

enum class CsgPinLockTimeoutOptions(val time: Long, val desc: Int) {
    INSTANTLY(0L, R.string.instantly),
    FIVE_SECONDS(TimeUnit.SECONDS.toMillis(5L), R.string.five_seconds),
    FIFTEEN_SECONDS(TimeUnit.SECONDS.toMillis(15L), R.string.fifteen_seconds),
    THIRTY_SECONDS(TimeUnit.SECONDS.toMillis(30L), R.string.thirty_seconds),
    ONE_MINUTE(TimeUnit.MINUTES.toMillis(1L), R.string.one_minute);

    companion object {
        private val defaultOption = FIVE_SECONDS

        val default: CsgPinLockTimeoutOptions
            get() = defaultOption

        /**
         * Matches the exact millisecond value, so 15000 gives FIFTEEN_SECONDS and an unlisted
         * value such as 10000 gives null.
         */
        fun findByTime(time: Long): CsgPinLockTimeoutOptions? = values().find { it.time == time }
    }

}
