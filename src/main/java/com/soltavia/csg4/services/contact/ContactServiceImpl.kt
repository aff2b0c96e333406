package com.soltavia.csg4.services.contact

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import com.prireto.sc3.groups.GroupDirectionEnum
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.repository.ContactRepository
import com.prireto.sc3.storage.repository.ContactRepositoryImpl
import com.soltavia.csg4.modules.contact_select.CsgContactSelect
import com.soltavia.csg4.modules.contacts.CsgContactItem
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.utils.CsgContactUtils
import com.soltavia.csg4.utils.CsgUtils
import com.soltavia.csg4.api.vault.CsgVaultDownloadResult
import kotlinx.coroutines.launch
import java.io.File
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.get
import android.net.Uri
import com.prireto.sc3.MainApplication
import com.soltavia.csg4.CsgDispatchers
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the last known state of each contact it has handed out, so an update can tell whether the
 * contact lost its group-gateway control role, and tells listeners of created, updated and
 * deleted contacts.
 */
class ContactServiceImpl : CsgContactService, KoinComponent {

    private val storageAgent: StorageAgent by inject()

    override val contactRepository: ContactRepository
        get() = storageAgent.contactRepository

    private val repository get() = contactRepository as ContactRepositoryImpl
    private val contacts = ConcurrentHashMap<Long, CsgContact>()
    private val eventListeners = ConcurrentHashMap<CsgContactEvent, MutableList<(CsgContact) -> Unit>>()
    private val contactListeners = ConcurrentHashMap<String, MutableList<(CsgContact) -> Unit>>()

    override fun getContact(uid: String): CsgContact? = repository.getContactByUid(uid)?.let { map(it) }

    override fun getContact(id: Long): CsgContact? = repository.findContactById(id)?.let { map(it) }

    override fun deleteContact(uid: String) {
        CsgProvider.contactsAgent.deleteContact(uid)
    }

    override fun addListener(event: CsgContactEvent, listener: (CsgContact) -> Unit) {
        eventListeners.getOrPut(event) { CopyOnWriteArrayList() }.add(listener)
    }

    override fun removeListener(event: CsgContactEvent, listener: (CsgContact) -> Unit) {
        eventListeners[event]?.remove(listener)
    }

    override fun addContactListener(uid: String, listener: (CsgContact) -> Unit) {
        contactListeners.getOrPut(uid) { CopyOnWriteArrayList() }.add(listener)
    }

    override fun removeContactListener(uid: String, listener: (CsgContact) -> Unit) {
        contactListeners[uid]?.remove(listener)
    }

    override fun notifyContactCreated(contact: DbContact) = dispatch(CsgContactEvent.CONTACT_CREATED, map(contact))

    override fun notifyContactUpdated(contact: DbContact) {
        val previous = contacts[contact.id]
        dispatch(CsgContactEvent.CONTACT_UPDATED, map(contact).apply {
            wasEcsControl = previous?.isEcsControl == true && !isEcsControl
        })
    }

    /** The stored contact, handed to its listeners. */
    fun fetchContact(uid: String) {
        repository.getContactByUid(uid)?.let { notifyContactUpdated(it) }
    }

    /** The contact's picture is gone: its stored fields are cleared and its listeners told. */
    fun removeProfilePicture(id: Long) {
        val contact = repository.findContactById(id) ?: return
        repository.getProfilePicture(contact)?.let {
            it.profileImageUri = null
            it.profileImageDownloadUri = null
            it.profileImageKeyMaterial = null
            it.authToken = null
            repository.savePicture(it)
        }
        notifyContactUpdated(contact)
    }

    /** The picture, encrypted under its stored key material, is fetched from the vault into the app's files. */
    fun downloadProfilePicture(uri: String, authorization: String, id: Long) {
        CoroutineScope(get<CsgDispatchers>().io).launch {
            val file = File(File(MainApplication.appContext.filesDir, "avatars").apply { mkdirs() }, id.toString())
            if (CsgProvider.vaultClient.download(id, uri, file) != CsgVaultDownloadResult.OK) return@launch
            val contact = repository.findContactById(id) ?: return@launch
            repository.getProfilePicture(contact)?.let {
                it.profileImageUri = Uri.fromFile(file).toString()
                repository.savePicture(it)
            }
            notifyContactUpdated(contact)
        }
    }

    /** The contact's row is about to be deleted: its last known state is forgotten. */
    fun removeContact(id: Long) {
        contacts.remove(id)
    }

    override fun notifyContactDeleted(contact: DbContact) =
        dispatch(CsgContactEvent.CONTACT_DELETED, repository.mapContact(contact))

    fun countContacts(filter: String?): Long = listContacts(filter).size.toLong()

    /** A page of the contacts tab: favourites first, each part by name, with the two headers. */
    fun getContacts(offset: Int, limit: Int, filter: String?): List<CsgContactItem> {
        val all = listContacts(filter)
        all.firstOrNull { it.isFavorite }?.isFirstFavorite = true
        all.firstOrNull { !it.isFavorite }?.isFirstNonFavorite = true
        return all.drop(offset).take(limit)
    }

    /**
     * The picker's contacts: those the contacts tab shows (within a group, only its members),
     * without groups when [removeGroups] is set.
     */
    fun getContactSelectList(removeGroups: Boolean, groupUid: String?): List<CsgContactSelect> =
        visibleContacts(groupUid)
            .filter { !(removeGroups && it.second.isGroup) }
            .map { (contact, csgContact) ->
                val picture = contact.getProfilePicture()
                CsgContactSelect(
                    contact.id!!, contact.uid!!, csgContact.displayName ?: "",
                    contact.getProfileCard()?.initialAlias ?: "",
                    picture?.profileImageUri, picture?.profileImageKeyMaterial
                )
            }

    private fun listContacts(filter: String?): List<CsgContactItem> =
        visibleContacts(null)
            .filter { filter.isNullOrEmpty() || CsgUtils.matchesSearchQuery(filter, it.second.displayName ?: "") }
            .map { (contact, csgContact) ->
                val picture = contact.getProfilePicture()
                CsgContactItem(
                    contact.id!!, contact.getProfileCard()?.initialAlias ?: "", contact.uid!!,
                    csgContact.displayName ?: "", picture?.profileImageUri,
                    // A contact keeps no direction: like a two-way group, it can be called.
                    csgContact.groupDirection.ifEmpty { GroupDirectionEnum.TWO_WAY_GROUP.mode },
                    picture?.profileImageKeyMaterial,
                    csgContact.isGroup,
                    !SafeParcelWriter.i(contact.contactStatus) && !SafeParcelWriter.h(contact.contactStatus),
                    SafeParcelWriter.e(contact.contactStatus)
                )
            }
            .sortedByDescending { it.isFavorite }

    /** The stored contacts in name order, less those CsgContactUtils.shouldHideContact hides. */
    private fun visibleContacts(groupUid: String?): List<Pair<DbContact, CsgContact>> =
        repository.getAllContacts().sorted()
            .map { it to map(it) }
            .filter { (contact, csgContact) ->
                !CsgContactUtils.shouldHideContact(contact, CsgContactUtils.isPbxContact(csgContact), groupUid)
            }

    private fun map(contact: DbContact): CsgContact = repository.mapContact(contact).also { contacts[it.id] = it }

    private fun dispatch(event: CsgContactEvent, contact: CsgContact) {
        eventListeners[event]?.forEach { it(contact) }
        contactListeners[contact.uid]?.forEach { it(contact) }
    }
}
