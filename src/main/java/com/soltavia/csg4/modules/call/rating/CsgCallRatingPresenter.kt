/*
 * Keeps the one parameters object the rating dialog binds to. It derives group visibility from the
 * chosen rating and issue, and passes a submitted rating, together with the call, to a report
 * exporter.
 */
package com.soltavia.csg4.modules.call.rating

import android.content.Context
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.services.call.CsgCall
import com.soltavia.csg4.services.call.rating.CsgCallIssue
import com.soltavia.csg4.services.call.rating.CsgCallRating
import com.soltavia.csg4.services.call.rating.CsgCallRatingInfo
import com.soltavia.csg4.services.call.rating.CsgCallRatingReportExporter
import com.soltavia.csg4.storage.CsgPrivateStorage
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgCallRatingPresenter(
        val context: Context,
        private val call: CsgCall
) : CsgPresenter<CsgCallRatingParameters>(), KoinComponent {

    private val parameters = CsgCallRatingParameters()

    override fun getParameters() = parameters
    val privateStorage by inject<CsgPrivateStorage>()

    fun updateVisibility() {
        // Nothing changes while no rating is set. Below GOOD the issues show, and the comment
        // group shows only when the chosen issue is also OTHER.
        parameters.rating.value
                ?.let { rating ->
                    parameters.issuesVisible.value = rating.stars < CsgCallRating.GOOD.stars
                    parameters.otherVisible.value =
                            rating.stars < CsgCallRating.GOOD.stars && parameters.issue.value == CsgCallIssue.OTHER
                }
    }

    fun exportReport(info: CsgCallRatingInfo) {
        // A new exporter is made for each report, so no exporter state carries over between
        // submissions.
        val exporter = CsgCallRatingReportExporter()
        exporter.export(call, info)
    }

}
