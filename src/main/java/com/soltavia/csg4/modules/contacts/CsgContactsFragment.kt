/*
 * Shows the paged contact list and a floating add menu, driven by a CsgContactsParameters object.
 * configure runs once to wire click handlers, the adapter and the contactData observer. After
 * that, onChanged passes each update to applyParameters. That method runs one-shot actions such as
 * starting an activity, messages, a toast or a dialog. It nulls each field after use so a later
 * update does not repeat it, then sets view visibility from the flags. Hiding the fragment resets
 * the home activity's search view, and showing it again clears the filter and collapses the add
 * menu.
 */
package com.soltavia.csg4.modules.contacts

import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.modules.base.CsgFragment
import com.soltavia.csg4.modules.base.CsgFragmentPresenter
import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.modules.home.CsgHomeActivity
import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.prireto.sc3.R
import com.prireto.sc3.utils.ArchiverUtils

class CsgContactsFragment : CsgFragment<CsgContactsParameters>() {

    /**
     * Set only in configure, so until then onHiddenChanged skips clearing the filter.
     */
    var filterListener: ((String?) -> Unit)? = null


    override fun getLayoutId() = com.cellcrypt.voicecypherultra.R.layout.csg_contacts

    override fun createPresenter(): CsgFragmentPresenter<CsgContactsParameters> {
        return CsgContactsPresenter(activity!!)
    }

    fun applyParameters(parameters: CsgContactsParameters) {

        // With a subtitle the intent starts for a result using the subtitle as request code; the
        // run branch only runs when subtitle is null, because the let block yields Unit.
        parameters.intent?.let { intent ->
            parameters.subtitle?.let {
                startActivityForResult(intent, it)
                parameters.subtitle = null
            } ?: run { startActivity(intent) }
            parameters.intent = null
        }
        // Like the other one-shot fields below, the value is shown once and then nulled so the
        // next update does not show it again.
        parameters.stepIndex?.let {
            ArchiverUtils.showMessage(
                activity!!,
                requireView().findViewById<CoordinatorLayout>(R.id.contacts_layout),
                it
            )
            parameters.stepIndex = null
        }
        parameters.title?.let {
            ArchiverUtils.showMessage(
                requireView().findViewById<CoordinatorLayout>(R.id.contacts_layout),
                it
            )
            parameters.title = null
        }

        parameters.description?.let {
            Toast.makeText(activity!!, it, parameters.resultCode)
                .show()
            parameters.description = null
        }
        parameters.dialogBuilder?.let {
            it.create().show()
            parameters.dialogBuilder = null
        }
        // The empty view and the list get opposite arguments from hasContacts, and the add menu
        // and single add button get opposite arguments from addMenuVisible.
        requireView().findViewById<TextView>(R.id.empty_layout).visibility =
            ViewGroupUtilsApi14.d(!parameters.hasContacts)
        requireView().findViewById<RecyclerView>(R.id.csg_contacts).visibility =
            ViewGroupUtilsApi14.d(parameters.hasContacts)
        requireView().findViewById<LinearLayout>(R.id.dark_layout).visibility =
            ViewGroupUtilsApi14.d(parameters.darkLayoutVisible)
        requireView().findViewById<FloatingActionsMenu>(R.id.add_menu).visibility =
            ViewGroupUtilsApi14.c(parameters.addMenuVisible)
        requireView().findViewById<FloatingActionButton>(R.id.add_contact_single).visibility =
            ViewGroupUtilsApi14.c(!parameters.addMenuVisible)
    }

    override fun configure(parameters: CsgContactsParameters) {

        val contactsParameters = parameters as CsgContactsParameters

        filterListener = parameters.filterListener
        // Tapping the dark overlay closes the expanded add menu.
        requireView().findViewById<LinearLayout>(R.id.dark_layout).setOnClickListener {
            collapseAddMenu()
        }
        requireView().findViewById<FloatingActionButton>(R.id.add_contact).setOnClickListener {
            contactsParameters.addContactClickListener?.invoke()
        }
        requireView().findViewById<FloatingActionButton>(R.id.create_group).setOnClickListener {
            contactsParameters.createGroupClickListener?.invoke()
        }
        // The single add button triggers the same listener as the add_contact entry inside the
        // menu.
        requireView().findViewById<FloatingActionButton>(R.id.add_contact_single)
            .setOnClickListener {
                contactsParameters.addContactClickListener?.invoke()
            }
        // Reports true to addMenuListener on expand and false on collapse.
        requireView().findViewById<FloatingActionsMenu>(R.id.add_menu)
            .setOnFloatingActionsMenuUpdateListener(object :
                FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
                override fun onMenuExpanded() {
                    contactsParameters.addMenuListener.invoke(true)
                }

                override fun onMenuCollapsed() {
                    contactsParameters.addMenuListener.invoke(false)
                }
            })
        // The five item listeners are handed to the adapter, which passes them on to each row.
        requireView().findViewById<RecyclerView>(R.id.csg_contacts).adapter =
            CsgContactsAdapter(
                contactsParameters.profileClickListener,
                contactsParameters.conversationClickListener,
                contactsParameters.itemLongClickListener,
                contactsParameters.callClickListener,
                contactsParameters.infoClickListener
            )
        requireView().findViewById<RecyclerView>(R.id.csg_contacts).layoutManager =
            LinearLayoutManager(
                context,
                RecyclerView.VERTICAL,
                false
            )
        // The observer follows the fragment's lifecycle and submits each new PagedList to the
        // adapter set above; the cast depends on that assignment.
        contactsParameters.contactData.observe(this, Observer<PagedList<CsgContactItem>> {
            (requireView().findViewById<RecyclerView>(R.id.csg_contacts).adapter as CsgContactsAdapter).submitList(
                it
            )
        })
    }

    override fun onChanged(o: CsgContactsParameters) {
        this.applyParameters(o as CsgContactsParameters)
    }

    override fun clearBindings() {}

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Returns early when the fragment is not attached, since the hidden branch casts the
        // activity.
        activity ?: return
        if (hidden) {
            (activity as CsgHomeActivity).resetSearchView()
        } else {
            // Passing null resets the filter when the fragment becomes visible again.
            filterListener?.invoke(null)
            collapseAddMenu()
        }
    }

    fun collapseAddMenu() {
        // Checks isExpanded first, so calling this with the menu closed does nothing.
        if (requireView().findViewById<FloatingActionsMenu>(R.id.add_menu).isExpanded)
            requireView().findViewById<FloatingActionsMenu>(R.id.add_menu).collapse()
    }

    override fun onPause() {
        super.onPause()
        // Closes the menu so it is not left open when the fragment comes back.
        collapseAddMenu()
    }


}
