/*
 * Shows a searchable list of contacts with a confirm button, and returns a result intent to the
 * caller once the presenter supplies one. createPresenter reads two extras from the starting
 * intent. bindParameters wires the adapter, the confirm button and the toolbar search view to
 * lambdas taken from the parameters. Search text changes, submits, closes and focus loss all route
 * into filterListener, while onParametersChanged reacts to later updates. removeContact and
 * updateContactList refresh the existing adapter in place rather than creating a new one.
 */
package com.soltavia.csg4.modules.contact_select

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.widget.LinearLayout
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.prireto.sc3.R
import com.prireto.sc3.utils.ArchiverUtils

class CsgContactSelectActivity : CsgActivity<CsgContactSelectParameters>(),
    androidx.appcompat.widget.SearchView.OnQueryTextListener,
    androidx.appcompat.widget.SearchView.OnCloseListener {

    /**
     * Assigned in bindParameters, so a search callback that fires before binding throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var filterListener: (String?) -> Unit

    override fun getLayoutId(): Int = com.cellcrypt.voicecypherultra.R.layout.csg_contact_select

    override fun createToolbar(): Toolbar? = findViewById(R.id.csg_basic_toolbar)

    override fun createPresenter(): CsgPresenter<CsgContactSelectParameters> {
        // intent.extras!! throws if the activity was started without extras. A missing boolean
        // extra reads as false, and a missing string extra reads as null.
        return CsgContactSelectPresenter(
            this,
            intent.extras!!.getBoolean("REMOVE_GROUP_FROM_SELECT_LIST"),
            intent.extras!!.getString("GROUP_UID_TO_FILTER_MEMBERS")
        )
    }

    override fun setupViews() {
        findViewById<Toolbar>(R.id.csg_basic_toolbar).run {
            title = getString(com.cellcrypt.voicecypherultra.R.string.select_contacts)
            setNavigationIcon(com.cellcrypt.voicecypherultra.R.drawable.ic_arrow_left_white)
            setNavigationOnClickListener { finish() }
            // The search item that bindParameters later looks up comes from this menu, so that
            // lookup depends on the menu being inflated here first.
            inflateMenu(com.cellcrypt.voicecypherultra.R.menu.csg_contact_select)
        }
    }

    override fun bindParameters(parameters: CsgContactSelectParameters) {
        filterListener = parameters.filterListener
        findViewById<RecyclerView>(
            R.id.csg_contacts_list
        ).run {
            adapter = CsgContactSelectAdapter(
                parameters.contactList,
                parameters.selectListener,
                parameters.deselectListener
            )
            layoutManager = LinearLayoutManager(this@CsgContactSelectActivity, RecyclerView.VERTICAL, false)
        }
        findViewById<FloatingActionButton>(R.id.fab_confirm).run { setOnClickListener { parameters.confirmListener() } }

        // The cast throws if the search item's action view is not an appcompat SearchView.
        val searchView: SearchView = findViewById<Toolbar>(R.id.csg_basic_toolbar).menu.findItem(com.cellcrypt.voicecypherultra.R.id.search).actionView as SearchView
        // When the search field loses focus, the filter is cleared with null and the view
        // collapses back to its icon.
        searchView.setOnQueryTextFocusChangeListener { _, focused ->
            if (!focused) {
                filterListener(null)
                searchView.setIconified(true)
            }
        }
        searchView.setOnQueryTextListener(this)
        searchView.setOnCloseListener(this)
        findViewById<FloatingActionButton>(R.id.fab_confirm).show()
    }

    override fun onParametersChanged(parameters: CsgContactSelectParameters) {
        // finish() does not return from this method, so the message and empty-state steps below
        // still run on the finishing activity.
        if (parameters.resultIntent != null) {
            setResult(Activity.RESULT_OK, parameters.resultIntent)
            finish()
        }
        findViewById<CoordinatorLayout>(R.id.csg_contact_select_layout).run {
            // The title is shown once as a message and then nulled, so a later parameters change
            // does not show it again.
            parameters.title?.let { ArchiverUtils.showMessage(this, it); parameters.title = null }
        }
        findViewById<LinearLayout>(R.id.empty_layout).run {
            visibility = if (parameters.isEmpty) View.INVISIBLE else View.VISIBLE
        }
    }

    override fun onClose(): Boolean {
        findViewById<Toolbar>(R.id.csg_basic_toolbar).menu.findItem(com.cellcrypt.voicecypherultra.R.id.search).actionView.run {
            with(this as SearchView) {
                // The query text is cleared first, and then filterListener(null) explicitly resets
                // the filter.
                setQuery("", true)
            }
        }
        filterListener(null)
        // Returning false lets SearchView carry on with its default close handling.
        return false
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        filterListener(query)
        // Returning false leaves the submit to SearchView's default handling as well.
        return false
    }

    override fun onQueryTextChange(query: String?): Boolean {
        filterListener(query)
        return false
    }

    /**
     * The list is not modified here; the row at the contact's position (found by equals via
     * indexOf) is only redrawn, so its selected marker is rebound.
     */
    fun removeContact(contact: CsgContactSelect) {
        findViewById<RecyclerView>(R.id.csg_contacts_list).adapter.let {
            val adapter = it as CsgContactSelectAdapter
            val position = adapter.contacts.indexOf(contact)
            adapter.notifyItemChanged(position)
        }
    }

    /**
     * Swaps in the new list and rebinds every row; because ids are stable, RecyclerView matches
     * rows by contactId.
     */
    fun updateContactList(parameters: CsgContactSelectParameters) {
        findViewById<RecyclerView>(R.id.csg_contacts_list).adapter.let {
            val adapter = it as CsgContactSelectAdapter
            adapter.contacts = parameters.contactList
            adapter.notifyDataSetChanged()
        }
    }
}
