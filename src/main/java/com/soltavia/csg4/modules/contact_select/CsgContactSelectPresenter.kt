/*
 * Builds the state for a contact-picking screen and installs the callbacks the screen invokes. The
 * constructor loads the selectable contacts once, then sets closures for filtering, selecting,
 * deselecting and confirming; these share the parameters object and the private selection list.
 * Selection is keyed by contactId, so a contact is held at most once. Confirming either sets a
 * prompt title, when an empty selection is not allowed, or packs the chosen ids and uids into a
 * result Intent. Both paths notify the observer that attach sets.
 */
package com.soltavia.csg4.modules.contact_select

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.contact.ContactServiceImpl
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.utils.CsgUtils

class CsgContactSelectPresenter(
    private val context: Context,
    private val allowEmptySelection: Boolean,
    filter: String?
) : CsgPresenter<CsgContactSelectParameters>() {

    private val parameters = CsgContactSelectParameters()

    private val selectedContacts = mutableListOf<CsgContactSelect>()
    private var visibleContacts: List<CsgContactSelect>

    init {
        val service: CsgContactService = CsgProvider.contactService
        // The cast throws ClassCastException if the provider returns another CsgContactService
        // implementation.
        parameters.contactList = (service as ContactServiceImpl).getContactSelectList(allowEmptySelection, filter)
        parameters.isEmpty = parameters.contactList.isNotEmpty()
        // Keeps the full loaded list so each filter runs against it. Typing "an" and then widening
        // to "a" brings back contacts the first query hid.
        visibleContacts = parameters.contactList

        parameters.filterListener = { query ->
            parameters.contactList = if (TextUtils.isEmpty(query)) {
                visibleContacts
            } else {
                // The empty check above rules out null, so the non-null assertion cannot fail
                // here.
                visibleContacts.filter { contact ->
                    CsgUtils.matchesSearchQuery(query!!, contact.displayName)
                }.toList()
            }
            (parameters.observer as? CsgContactSelectActivity)
                ?.updateContactList(parameters)
        }

        parameters.selectListener = { contact ->
            var exists = false
            selectedContacts.forEach {
                // Matching by id rather than by reference means a second select of the same
                // contact, even from another instance, is ignored.
                if (it.contactId == contact.contactId) {
                    exists = true
                }
            }
            if (!exists) {
                selectedContacts.add(contact)
                // The flag is set on the passed contact and pushed back so its row redraws as
                // selected.
                contact.selected = true
                parameters.updateContact(contact)
            }
        }

        parameters.deselectListener = { contact ->
            val iterator = selectedContacts.iterator()
            while (iterator.hasNext()) {
                val existingContact = iterator.next()
                if (existingContact.contactId == contact.contactId) {
                    // The stored element may be a different instance from the argument, so it is
                    // looked up by id and that instance is removed.
                    var contact1: CsgContactSelect? = null

                    selectedContacts.forEach {
                        if (it.contactId == contact.contactId) {
                            contact1 = it
                        }
                    }

                    if(contact1 != null) {
                        selectedContacts.remove(contact1!!)
                        contact.selected = false
                        parameters.updateContact(contact)
                        // Stopping after the first removal avoids calling the iterator again after
                        // the list has been changed.
                        break
                    }
                }
            }
        }

        parameters.confirmListener = {
            if (selectedContacts.isEmpty() && !allowEmptySelection) {
                parameters.title = context.getString(R.string.please_select_contact)
                parameters.notifyObserver()
            } else {
                // The intent extra is an Integer list, so each Long id is narrowed to Int. Ids and
                // uids come from the same list in the same order, so index i matches in both
                // extras.
                val ids = selectedContacts
                    .map(CsgContactSelect::contactId)
                    .map(Long::toInt)
                    .toList()

                val uids = selectedContacts
                    .map(CsgContactSelect::uid)
                    .toList()

                val intent = Intent()
                intent.putCharSequenceArrayListExtra("CONTACT_UID_LIST", ArrayList(uids))
                intent.putIntegerArrayListExtra("CONTACT_ID_LIST", ArrayList(ids))
                parameters.resultIntent = intent
                parameters.notifyObserver()
            }
        }
    }

    override fun attach(observer: CsgObserver<CsgContactSelectParameters>) {
        parameters.observer = observer
    }

    override fun getParameters(): CsgContactSelectParameters = parameters

}
