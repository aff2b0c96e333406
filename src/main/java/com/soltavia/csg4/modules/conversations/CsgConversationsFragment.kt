/*
 * Shows conversations in a vertical RecyclerView, wired in configure to the parameters' listeners,
 * paged data and refresh event. onChanged acts once on any pending intent or dialog, then swaps
 * the empty message and the list. Resume and hide changes drive refreshing, the search view and
 * the filter.
 */
package com.soltavia.csg4.modules.conversations

import android.view.View
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltavia.csg4.modules.base.CsgFragment
import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.modules.home.CsgHomeActivity
import com.prireto.sc3.R

class CsgConversationsFragment : CsgFragment<CsgConversationsParameters>() {
    var filterListener: ((String?) -> Unit)? = null

    override fun onResume() {
        super.onResume()

        // Fires a refresh, which invalidates the paged source, only when the presenter's scrolled
        // flag is set.
        when {
            (presenter as CsgConversationsPresenter).scrolled -> presenter.getParameters().refreshEvent.value = true
        }
    }

    override fun createPresenter() = CsgConversationsPresenter(activity!!)

    override fun onChanged(params: CsgConversationsParameters) {
        // A subtitle is parsed as an int request code for a result-returning start, so a
        // non-numeric one throws NumberFormatException; without one the activity starts plainly.
        // Both fields are then nulled so the same change is not acted on twice.
        params.intent?.let { intent ->
            params.subtitle?.let { subtitle ->
                startActivityForResult(intent, subtitle.toInt())
                params.subtitle = null
            } ?: startActivity(intent)
            params.intent = null
        }

        params.dialogBuilder?.let {
            it.create().show()
            params.dialogBuilder = null
        }

        // The empty message and the list always take opposite visibility; INVISIBLE keeps both in
        // the layout.
        requireView().findViewById<TextView>(R.id.empty_layout).visibility = if (params.isEmpty) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<RecyclerView>(R.id.csg_conversations).visibility = if (params.isEmpty) View.INVISIBLE else View.VISIBLE
    }

    override fun getLayoutId() = R.layout.csg_conversations

    override fun clearBindings() {}

    override fun configure(params: CsgConversationsParameters) {
        (params as CsgConversationsParameters).also {
            filterListener = it.filterListener

            val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            requireView().findViewById<RecyclerView>(R.id.csg_conversations).adapter = CsgConversationsAdapter(it.profileClickListener, it.conversationClickListener, it.itemLongClickListener)
            requireView().findViewById<RecyclerView>(R.id.csg_conversations).layoutManager = layoutManager
            requireView().findViewById<RecyclerView>(R.id.csg_conversations).setHasFixedSize(true)
            // Passes whether the first row is wholly in view, on every scroll change.
            requireView().findViewById<RecyclerView>(R.id.csg_conversations).setOnScrollChangeListener { _: View?, _: Int, _: Int, _: Int, _: Int -> it.scrollListener.invoke(layoutManager.findFirstCompletelyVisibleItemPosition() == 0) }

            // Each new paged list is passed to submitList.
            it.conversationData.observe(this, Observer { list ->
                (requireView().findViewById<RecyclerView>(R.id.csg_conversations).adapter as CsgConversationsAdapter).submitList(list)
            })
            (requireView().findViewById<RecyclerView>(R.id.csg_conversations).adapter as CsgConversationsAdapter).registerAdapterDataObserver(object: RecyclerView.AdapterDataObserver() {
                // Only moves are reported, passing the destination position.
                override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = it.onItemMoved.invoke(toPosition)
            })
            // Reloads the paged conversation list when a refresh is requested
            it.refreshEvent.observe(this, Observer { _ ->
                (requireView().findViewById<RecyclerView>(R.id.csg_conversations).adapter as CsgConversationsAdapter).currentList?.dataSource?.invalidate()
            })
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // The cast below needs an activity, so the call returns early without one.
        if (activity == null) return

        when {
                // Hiding resets the home activity's search view; showing clears the filter by
                // calling the listener with null.
                hidden -> (activity as CsgHomeActivity).resetSearchView()
                else -> filterListener?.invoke(null)
        }
    }
}
