/*
 * Holds the rating sheet's observable state: loading, chosen rating and issue, the two group
 * visibility flags, and one-shot dismiss and start-activity events.
 */
package com.soltavia.csg4.modules.call.rating

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.services.call.rating.CsgCallIssue
import com.soltavia.csg4.services.call.rating.CsgCallRating
import com.hadilq.liveevent.LiveEvent
import kotlin.Unit

class CsgCallRatingParameters : CsgParameters<CsgCallRatingParameters>() {
    val loading = MutableLiveData(false)
    /**
     * Starts with no value, and the dialog hides the star layout until a rating is set.
     */
    var rating = MutableLiveData<CsgCallRating>()
    var issue = MutableLiveData<CsgCallIssue>()
    val dismissEvent = LiveEvent<Unit>()
    val issuesVisible = MutableLiveData(false)
    val otherVisible = MutableLiveData(false)
    /** An activity to open, with its request code or null. */
    val startActivityEvent = LiveEvent<Pair<Intent, Int?>>()
}
