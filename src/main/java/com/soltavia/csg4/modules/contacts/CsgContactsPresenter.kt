/*
 * Turns contact-service events, group-creation events and list taps into updates of one shared
 * CsgContactsParameters object, then calls notifyObserver so the attached observer redraws. The
 * init block wires every view listener, sets the starting add-menu state, builds the paged contact
 * list and registers for events. detach undoes those registrations and cancels the shared Job, so
 * coroutines launched after that are cancelled at once and the presenter cannot be reused.
 */
package com.soltavia.csg4.modules.contacts

import android.content.Context
import android.content.Intent
import androidx.paging.PagedList
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.base.CsgFragmentPresenter
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.call.CsgCallService
import com.soltavia.csg4.services.call.CsgStartCallResponse
import com.soltavia.csg4.services.contact.CsgContact
import com.soltavia.csg4.services.contact.CsgContactEvent
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.group.CsgGroupCreationEvent
import com.soltavia.csg4.utils.CsgContactUtils
import com.soltavia.csg4.utils.CsgDialogUtils
import com.soltavia.csg4.utils.CsgNavigationUtils
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import com.prireto.sc3.activities.AddContactActivity
import com.prireto.sc3.activities.CreateGroupActivity
import com.prireto.sc3.modules.group_profile.service.CsgGroupService
import com.prireto.sc3.storage.repository.ContactRepositoryImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgContactsPresenter(val context: Context) : CsgFragmentPresenter<CsgContactsParameters>(), CoroutineScope, KoinComponent {

    private val dispatchers: CsgDispatchers by inject()

    private val callService: CsgCallService by inject()

    private val contactService: CsgContactService by inject()

    private val groupService: CsgGroupService by inject()

    /**
     * Every launch in this class runs on dispatchers.main under this one Job, as the observer
     * touches views.
     */
    override val coroutineContext = dispatchers.main + Job()

    private val parameters = CsgContactsParameters()

    private var filterString = ""

    /**
     * Each listener is kept in a field so that detach removes the same instance that init
     * registered.
     */
    private val groupCreationListener = this::onGroupCreationEvent

    private val contactCreatedListener = this::contactCreated

    /**
     * The source is invalidated at once, but the add-menu change and notification run in a
     * coroutine on dispatchers.main. Deleting an ECS-control contact hides the add menu.
     */
    private val contactDeletedListener: (CsgContact) -> Unit = {
        parameters.contactData.invalidateSource()
        launch {
            if (it.isEcsControl) {
                parameters.addMenuVisible = false
            }
            parameters.notifyObserver()
        }
    }

    private val contactUpdatedListener = this::contactUpdated

    init {

        parameters.filterListener = {
            filterString = it ?: ""
            parameters.contactData.invalidateSource()
        }

        parameters.profileClickListener = {
            parameters.intent = CsgNavigationUtils.createDetailIntent(context, it)
            parameters.notifyObserver()
        }

        parameters.conversationClickListener = {
            parameters.intent = CsgNavigationUtils.createDetailIntentById(it, context)
            parameters.notifyObserver()
        }

        parameters.itemLongClickListener = this::onItemLongClick

        parameters.callClickListener = this::onCallClick

        parameters.infoClickListener = this::onInfoClick

        parameters.addContactClickListener = {
            parameters.intent = Intent(context, AddContactActivity::class.java)
            parameters.notifyObserver()
        }

        parameters.createGroupClickListener = {
            parameters.intent = Intent(context, CreateGroupActivity::class.java)
            parameters.notifyObserver()
        }

        parameters.addMenuListener = {
            parameters.darkLayoutVisible = it
            parameters.notifyObserver()
        }

        // This requires the repository to be a ContactRepositoryImpl, because the cast throws for
        // any other type. The menu starts visible only if at least one ECS-control contact's
        // status passes SafeParcelWriter.c.
        parameters.addMenuVisible = (contactService.contactRepository as ContactRepositoryImpl).allEcsControlContacts
            .any { SafeParcelWriter.c(it.contactStatus) }

        // The first load asks for about 300 rows, which is three pages of 100. Placeholders let
        // the list show its full length before every page has loaded.
        val config = PagedList.Config
            .Builder()
            .setPageSize(100)
            .setEnablePlaceholders(true)
            .setInitialLoadSizeHint(300)
            .build()

        parameters.contactData = CsgContactsDataSource.create(config, {
            // A true flag from the data source means the result is empty, so hasContacts is set to
            // its inverse.
            parameters.hasContacts = !it
            launch {
                parameters.notifyObserver()
            }
        }, this::filterString)

        groupService.contactsPresenter = groupCreationListener

        contactService.addListener(CsgContactEvent.CONTACT_CREATED, contactCreatedListener)

        contactService.addListener(CsgContactEvent.CONTACT_DELETED, contactDeletedListener)

        contactService.addListener(CsgContactEvent.CONTACT_UPDATED, contactUpdatedListener)
    }

    /**
     * Attaching only stores the observer and does not push the current state to it.
     */
    override fun attach(observer: CsgObserver<CsgContactsParameters>) {
        parameters.observer = observer
    }

    override fun getParameters(): CsgContactsParameters {
        return parameters
    }

    override fun detach() {
        super.detach()
        groupService.contactsPresenter = null

        contactService.removeListener(CsgContactEvent.CONTACT_CREATED, contactCreatedListener)

        contactService.removeListener(CsgContactEvent.CONTACT_DELETED, contactDeletedListener)

        contactService.removeListener(CsgContactEvent.CONTACT_UPDATED, contactUpdatedListener)

        // Cancelling this Job stops any pending startCall or notification coroutines.
        coroutineContext[Job]?.cancel()
    }

    fun onInfoClick(item: CsgContactItem) {
        // The item type chooses both strings. A group gets the inactive-group title and
        // description, and a contact gets the restricted-contact pair.
        val inactiveGroupTitle = if (item.isGroup) {
            R.string.inactive_group
        } else {
            R.string.contact_restricted
        }
        val inactiveGroupDescription = if (item.isGroup) {
            R.string.inactive_group_description
        } else {
            R.string.contact_restricted_description
        }
        parameters.dialogBuilder =
            CsgDialogUtils.getMessageDialogBuilderForRes(context, inactiveGroupTitle, inactiveGroupDescription)
        parameters.notifyObserver()
    }

    fun onItemLongClick(item: CsgContactItem) {
        // A plain contact offers only delete. The early return skips the group branches and their
        // shared notify.
        if (!item.isGroup) {
            parameters.dialogBuilder =
                    CsgDialogUtils.getContactItemDialogBuilder(context, R.string.delete, {
                        contactService.deleteContact(item.uid)
                    })
            parameters.notifyObserver()
            return
        }
        parameters.dialogBuilder = if (item.isEnabled) {
            CsgDialogUtils.getContactItemDialogBuilder(context, R.string.leave_group, {
                // Connectivity is checked when the dialog action runs, not when the dialog is
                // built. With no network, only the title is set and leaveGroup is not called.
                var isConnected = true
                if (!CsgProvider.connectionController.isConnected) {
                    parameters.title = context.getString(R.string.no_network_connection)
                    parameters.notifyObserver()
                    isConnected = false
                }
                if (isConnected) {
                    groupService.leaveGroup(item.uid)
                }
            })
        } else {
            // A disabled group can only be deleted, and the code for this goes through the contact
            // service rather than the group service.
            CsgDialogUtils.getContactItemDialogBuilder(context, R.string.delete_group, {
                contactService.deleteContact(item.uid)
            })
        }

        parameters.notifyObserver()
    }

    fun onCallClick(s: String) {
        launch {
            val response = callService.startCall(s)
            // Only an Error response reaches the view, as its message in the title. A successful
            // start changes no parameters.
            if (response is CsgStartCallResponse.Error) {
                parameters.title = response.message
                parameters.notifyObserver()
            }
        }
    }

    fun contactUpdated(contact: CsgContact) {
        // System contacts are ignored, so they neither refresh the list nor change the menu.
        if (CsgContactUtils.isSystemContact(contact.uid)) return
        parameters.contactData.invalidateSource()
        launch {
            if (contact.isEcsControl) {
                parameters.addMenuVisible = true
            }
            // This check runs second, so it wins. A contact with both isEcsControl and
            // wasEcsControl true ends with the menu hidden.
            if (contact.wasEcsControl) {
                parameters.addMenuVisible = false
            }
            parameters.notifyObserver()
        }
    }

    fun onGroupCreationEvent(event: CsgGroupCreationEvent) {
        // CREATING and CREATED set the description, while FAILED sets the title. Any other event
        // changes nothing but still triggers the notify below.
        when(event) {
            CsgGroupCreationEvent.CREATING -> parameters.description =
                    context.getString(R.string.creating_group)

            CsgGroupCreationEvent.CREATED -> parameters.description =
                    context.getString(R.string.group_created_successfully)

            CsgGroupCreationEvent.FAILED -> parameters.title =
                    context.getString(R.string.unable_to_create_group)
            else -> {

            }
        }
        parameters.notifyObserver()
    }

    fun contactCreated(contact: CsgContact) {
        if (CsgContactUtils.isSystemContact(contact.uid)) return
        parameters.contactData.invalidateSource()
        launch {
            // A new contact can only show the add menu, never hide it.
            if (contact.isEcsControl) {
                parameters.addMenuVisible = true
            }
            parameters.notifyObserver()
        }
    }
}
