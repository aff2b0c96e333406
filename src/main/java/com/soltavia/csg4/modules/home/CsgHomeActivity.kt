/*
 * Hosts the home screen: a ViewPager with conversations, contacts and call-history tabs, and a
 * toolbar with search and settings. Incoming intents go to CsgHomePresenter, whose results arrive
 * through onParametersChanged. Search text is routed by CsgHomeAdapter.dispatchQuery to the
 * current tab, and closing the search or pausing sends null to clear that tab's filter.
 */
package com.soltavia.csg4.modules.home

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgFragment
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.call_history.CsgCallHistoryFragment
import com.soltavia.csg4.modules.contacts.CsgContactsFragment
import com.soltavia.csg4.modules.conversations.CsgConversationsFragment
import kotlinx.android.synthetic.main.csg_tabs_layout.*

@SuppressLint("Registered")
class CsgHomeActivity : CsgActivity<CsgHomeParameters>(),
    SearchView.OnQueryTextListener,
    SearchView.OnCloseListener {

    override fun onParametersChanged(parameters: CsgHomeParameters) {
        // Each one-shot field is nulled after use, so a later delivery of the same parameters does
        // not relaunch, re-toast or reshow anything; a set subtitle serves as the request code.
        parameters.intent?.let { startIntent ->
            parameters.subtitle?.let {
                startActivityForResult(startIntent, parameters.subtitle!!)
                parameters.subtitle = null
            } ?: startActivity(startIntent)
            parameters.intent = null
        }
        parameters.description?.let {
            // resultCode is used as the Toast duration.
            Toast.makeText(this, parameters.description, parameters.resultCode).show()
            parameters.description = null
        }
        parameters.dialogBuilder?.let {
            parameters.dialogBuilder!!.create().show()
            parameters.dialogBuilder = null
        }
    }

    override fun createPresenter(): CsgPresenter<CsgHomeParameters> {
        return CsgHomePresenter(this)
    }

    override fun bindParameters(parameters: CsgHomeParameters) {
        intent?.let { (presenter as CsgHomePresenter).handleIntent(intent) }

        // This order fixes the tab indices that CsgHomeAdapter relies on for titles and casts: 0
        // conversations, 1 contacts, 2 call history.
        val fragmentList = listOf(
            *arrayOf<CsgFragment<*>>(
                CsgConversationsFragment(),
                CsgContactsFragment(),
                CsgCallHistoryFragment()
            )
        )
        pager.adapter = CsgHomeAdapter(supportFragmentManager, fragmentList)
        // A limit of 2 keeps all three tabs alive, so the fragments stay attached while the user
        // switches tabs.
        pager.offscreenPageLimit = 2
        tab.setupWithViewPager(pager)

        csg_basic_toolbar.inflateMenu(R.menu.csg_home)
        configureSearchView()

        val settings = csg_basic_toolbar.menu.findItem(R.id.settings)
        settings.setOnMenuItemClickListener {
            parameters.settingsClickListener()
            true
        }
        settings.icon.setTint(resources.getColor(R.color.flavor_primary_color, null))
    }

    override fun getLayoutId(): Int {
        return R.layout.csg_tabs_layout
    }

    override fun createToolbar(): Toolbar? {
        return csg_basic_toolbar
    }

    fun configureSearchView() {
        val searchItem = csg_basic_toolbar.menu.findItem(R.id.search)
        val searchView = searchItem.actionView as SearchView
        searchView.setOnQueryTextListener(this)
        searchView.setOnCloseListener(this)
    }

    fun resetSearchView() {
        onClose()
    }

    override fun onClose(): Boolean {
        val searchItem = csg_basic_toolbar.menu.findItem(R.id.search)
        val searchView = searchItem.actionView as SearchView
        // This only acts when there is text. setQuery with submit true also fires the text
        // listeners with an empty string, and then null goes to the current tab. Returning false
        // keeps SearchView's default close.
        if (searchView.query!!.isNotEmpty()) {
            searchView.setQuery("", true)
            val activeFragment = pager.currentItem
            val adapter = pager.adapter as CsgHomeAdapter
            adapter.dispatchQuery(activeFragment, null)
        }
        return false
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        val activeFragment = pager.currentItem
        val adapter = pager.adapter as CsgHomeAdapter
        adapter.dispatchQuery(activeFragment, query)
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        val activeFragment = pager.currentItem
        val adapter = pager.adapter as CsgHomeAdapter
        adapter.dispatchQuery(activeFragment, newText)
        // Only the current tab is filtered, and switching tabs does not resend the query.
        return false
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            (presenter as CsgHomePresenter).handleIntent(it)
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen clears the search, so no filter remains on return.
        onClose()
    }

    // Clearing the bundle without calling super saves no fragment or pager state, so
    // bindParameters rebuilds the tabs after recreation.
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
        // No call for super().
        outState.clear()
    }
}
