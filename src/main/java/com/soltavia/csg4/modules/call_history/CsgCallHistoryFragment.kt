/*
 * Shows the call history list, an empty-state label and one-off actions posted through
 * CsgCallHistoryParameters. configure wires the adapter and layout manager and observes
 * callRecordData, submitting each new paged list to the adapter. onChanged consumes any pending
 * intent, message, dialog or title, then sets each to null so a later change does not repeat it.
 * It also switches between the empty label and the list. Hiding the fragment resets the home
 * search view.
 */
package com.soltavia.csg4.modules.call_history

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgFragment
import com.soltavia.csg4.modules.base.CsgFragmentPresenter
import com.soltavia.csg4.modules.home.CsgHomeActivity
import com.prireto.sc3.utils.ArchiverUtils

class CsgCallHistoryFragment: CsgFragment<CsgCallHistoryParameters>() {

    var filterListener : ((String?) -> Unit)? = null

    override fun getLayoutId(): Int = R.layout.csg_call_history

    override fun clearBindings() {}

    /**
     * activity!! throws if the fragment is not attached when the presenter is created.
     */
    override fun createPresenter(): CsgFragmentPresenter<CsgCallHistoryParameters> = CsgCallHistoryPresenter(activity!!)

    override fun configure(parameters: CsgCallHistoryParameters) {
        filterListener = parameters.filterListener

        val callHistoryList: RecyclerView = requireView().findViewById(R.id.csg_call_history_list)

        callHistoryList.adapter = CsgCallHistoryAdapter(parameters.profileClickListener, parameters.callClickListener, parameters.deleteClickListener)
        callHistoryList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        callHistoryList.setHasFixedSize(true)
        // The observer is bound to the fragment's lifecycle. It looks the list up again on each
        // emission and hands the new paged list to the adapter, which diffs it against the current
        // one.
        parameters.callRecordData.observe(this, Observer {
            requireView().findViewById<RecyclerView>(R.id.csg_call_history_list).apply {
                (adapter as CsgCallHistoryAdapter).submitList(it)
            }
        })
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            (activity as CsgHomeActivity).resetSearchView()
        }
        else {
            // Showing the fragment again passes null to drop the filter.
            filterListener?.invoke(null)
        }
    }

    override fun onChanged(parameters: CsgCallHistoryParameters) {
        // When subtitle is set, the intent is started for a result with subtitle as the request
        // code. Otherwise it is started plainly. Both the intent and the code are then cleared.
        parameters.intent?.apply {
            parameters.subtitle?.let {
                startActivityForResult(this, it)
                parameters.subtitle = null
            } ?: kotlin.run {
                startActivity(this)
            }

            parameters.intent = null
        }

        val fragmentActivity = activity!!
        val view = requireView()

        // stepIndex is passed straight to ArchiverUtils.showMessage together with the activity and
        // the root view.
        parameters.stepIndex?.apply {
            ArchiverUtils.showMessage(fragmentActivity, view, this)
            parameters.stepIndex = null
        }

        parameters.dialogBuilder?.apply {
            val dialog: AlertDialog = create()
            dialog.show()
            parameters.dialogBuilder = null
        }

        val layout: CoordinatorLayout = view.findViewById(R.id.call_history_base)
        // The title is shown through the coordinator layout call_history_base, not through the
        // activity.
        parameters.title?.apply {
            ArchiverUtils.showMessage(layout, this)
            parameters.title = null
        }

        // Exactly one of the empty label and the list is visible. INVISIBLE keeps the hidden
        // view's layout space.
        view.findViewById<TextView>(R.id.empty_layout).visibility = if(parameters.empty) View.VISIBLE else View.INVISIBLE
        view.findViewById<RecyclerView>(R.id.csg_call_history_list).visibility = if(parameters.empty) View.INVISIBLE else View.VISIBLE
    }
}
