/*
 * Presents one contact's profile. It loads the contact by uid, copies the contact's fields and
 * click callbacks into a single parameters object, and pushes that object to the attached observer
 * through notifyObserver. Construction registers a contact listener and requests a fetch. Each
 * update reaches onContactUpdated, which replaces the cached contact and rebuilds all parameters
 * on the main dispatcher. Callbacks talk to the view by setting intent, dialogBuilder, title or
 * stepIndex on the shared parameters and then notifying. detach removes the listener and cancels
 * the job, which ends any launched work.
 */
package com.soltavia.csg4.modules.contact_profile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.media_gallery.CsgMediaGalleryActivity
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.call.CsgCallService
import com.soltavia.csg4.services.call.CsgStartCallResponse
import com.soltavia.csg4.services.contact.ContactServiceImpl
import com.soltavia.csg4.services.contact.CsgContact
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.utils.CsgDialogUtils
import com.soltavia.csg4.utils.CsgMediaUtils
import com.prireto.sc3.activities.ProfilePictureActivity
import com.prireto.sc3.commons.Consumer
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.repository.ContactRepositoryImpl
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.utils.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgContactProfilePresenter(
    private val context: Context,
    private val contactUid: String
) : CsgPresenter<CsgContactProfileParameters>(), CoroutineScope, KoinComponent {

    private val dispatchers: CsgDispatchers by inject()
    /**
     * Combines the main dispatcher with a Job owned by this presenter, so every launch runs on
     * main and detach can cancel all of them at once.
     */
    override val coroutineContext = dispatchers.main + Job()

    private val contactService: CsgContactService by inject()
    private val callService: CsgCallService by inject()

    /**
     * Kept in a field so the same reference is passed to both addContactListener and
     * removeContactListener.
     */
    private val contactListener: (CsgContact) -> Unit = ::onContactUpdated

    /**
     * The non-null assertion makes construction throw if the service has no contact for
     * contactUid.
     */
    private var contact =
        (contactService as ContactServiceImpl).getContact(contactUid)!!

    private val parameters = CsgContactProfileParameters()

    /**
     * The listener is registered before the fetch so that a fetched update can be delivered, and
     * loadParameters fills the view from the cached contact straight away.
     */
    init {
        (contactService as ContactServiceImpl).addContactListener(contact.uid, contactListener)
        (contactService as ContactServiceImpl).fetchContact(contact.uid)
        loadParameters()
    }

    /**
     * Runs at init and on every contact update. The lambdas read the contact property through
     * this, so each one sees the latest contact when it is invoked.
     */
    private fun loadParameters() {
        parameters.title3 = contact.profilePictureUri
        parameters.photo = contact.profilePictureKeyMaterial
        parameters.name = contact.displayName ?: ""
        parameters.surname = contact.displayName
        parameters.aliases = contact.aliases
        parameters.mainAlias = contact.aliases.firstOrNull()
        parameters.isEditable = contact.voiceCallEnabled
        parameters.isVisible = contact.videoCallEnabled
        // Falls back to the default status text when the about text is null or empty.
        parameters.status = if (!TextUtils.isEmpty(contact.about)) contact.about!! else context.getString(R.string.contact_status)
        // company receives the hex form of the public key fingerprint, or the no-key string when
        // publicKey is null.
        parameters.company = if (contact.publicKey != null) {
            Utils.toHexString(CsgProvider.cryptoService.computeFingerprint(contact.publicKey!!))
        } else {
            context.getString(R.string.profile_peer_no_key)
        }
        parameters.isFavorite = contact.isFavorite
        // The chat intent carries contact.id rather than the uid used elsewhere in this class.
        parameters.chatClickListener = {
            val intent = Intent(context, CsgMessagingActivity::class.java)
            intent.putExtra("CONTACT_ID", contact.id)
            parameters.intent = intent
            parameters.notifyObserver()
        }
        // The switch shows muting, the inverse of notificationsEnabled.
        parameters.isBlocked = !contact.notificationsEnabled
        // Both toggles re-read the stored contact by uid at click time instead of using the cached
        // CsgContact.
        parameters.notificationsClickListener = { CsgProvider.contactsAgent.toggleContactFlag(dbContact()) }
        parameters.favoriteClickListener = { CsgProvider.contactsAgent.applyContactStatus(dbContact()) }
        // onViewReady repeats this same image and video query.
        parameters.mediaGalleryList =
            CsgMediaUtils.getAttachmentsByType(contact.id, listOf(MessageType.IMAGE, MessageType.VIDEO))
        parameters.mediaClickListener = { onMediaClick(it) }
        // When offline, only title is set to the no-network text and no edit dialog is built.
        parameters.editClickListener = {
            if (CsgProvider.connectionController.isConnected) {
                parameters.dialogBuilder = CsgDialogUtils.getEditDialogBuilder(
                    context,
                    R.string.nickname,
                    parameters.name) {
                    // An empty nickname clears the stored one
                    val nickname = if (it.isEmpty()) null else it
                    // Saving loads the stored contact by uid, sets the nickname on its profile
                    // card, then writes the contact back with updateContact.
                    val contactRepository =
                        (contactService as ContactServiceImpl).contactRepository as ContactRepositoryImpl
                    val dbContact = contactRepository.getContactByUid(contact.uid)
                    val contactProfileCard = contactRepository.getProfileCard(dbContact)
                    contactProfileCard.nickname = nickname
                    contactRepository.updateContact(dbContact)
                }
                parameters.notifyObserver()
            } else {
                parameters.title = context.getString(R.string.no_network_connection)
                parameters.notifyObserver()
            }
        }
        parameters.profilePictureClickListener = {
            onProfilePictureClick()
        }
        parameters.onDeleteClick = {
            contactService.deleteContact(contact.uid)
        }
        // Joins the aliases as they were at the last rebuild, not as freshly read ones.
        parameters.aliasesClickListener = {
            val message = ArchiverUtils.join(parameters.aliases)
            parameters.dialogBuilder = CsgDialogUtils.getAliasesDialogBuilder(
                context,
                message
            )
            parameters.notifyObserver()
        }
        // surname holds the nullable displayName, while status already includes its fallback text.
        parameters.aboutClickListener = {
            parameters.dialogBuilder = CsgDialogUtils.getAboutDialogBuilder(
                context,
                parameters.surname,
                parameters.status
            )
            parameters.notifyObserver()
        }
        parameters.fingerprintClickListener = {
            parameters.dialogBuilder = CsgDialogUtils.getFingerprintDialogBuilder(
                context,
                true)
            parameters.notifyObserver()
        }
        parameters.mediaTitleClickListener = {
            onMediaTitleClick()
        }
    }

    /**
     * Reads through CsgProvider's repository, not the one behind the injected contact service.
     */
    private fun dbContact() = (CsgProvider.contactRepository as ContactRepositoryImpl).getContactByUid(contact.uid)

    /**
     * Passes the constructor's contactUid, while onProfilePictureClick passes contact.uid.
     */
    private fun onMediaTitleClick() {
        val intent = Intent(context, CsgMediaGalleryActivity::class.java)
        intent.putExtra("CONTACT_UID", contactUid)
        parameters.intent = intent
        parameters.notifyObserver()
    }

    private fun onProfilePictureClick() {
        val intent = Intent(context, ProfilePictureActivity::class.java)
        intent.putExtra("CONTACT_UID", contact.uid)
        parameters.intent = intent
        parameters.notifyObserver()
    }


    /**
     * Refreshes the media list. It pushes the list only when the observer is a
     * CsgContactProfileActivity, and does so through updateMediaGallery rather than
     * notifyObserver.
     */
    override fun onViewReady() {
        val mediaFiles = CsgMediaUtils.getAttachmentsByType(
            contact.id,
            listOf(MessageType.IMAGE, MessageType.VIDEO)
        )
        parameters.mediaGalleryList = mediaFiles
        if (parameters.observer is CsgContactProfileActivity) {
            (parameters.observer as CsgContactProfileActivity).updateMediaGallery(parameters)
        }
    }

    override fun getParameters(): CsgContactProfileParameters {
        return parameters
    }

    /**
     * Only stores the observer; the current parameters are not pushed on attach.
     */
    override fun attach(observer: CsgObserver<CsgContactProfileParameters>) {
        parameters.observer = observer
    }

    /**
     * super.detach runs first. Cancelling the job afterwards drops any pending onContactUpdated
     * work, so nothing notifies after detach.
     */
    override fun detach() {
        super.detach()
        (contactService as ContactServiceImpl).removeContactListener(contact.uid, contactListener)
        coroutineContext.cancel()
    }

    /**
     * Incoming attachments are saved with no permission request. Outgoing ones first request
     * READ_EXTERNAL_STORAGE, and the consumer's boolean decides the outcome.
     */
    private fun onMediaClick(attachment: CsgAttachment) {
        if (attachment.incoming) {
            onStoragePermissionResult(true, attachment)
        } else {
            CsgProvider.permissionsService.requestPermissions(Consumer { bool ->
                onStoragePermissionResult(bool, attachment)
            }, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    /**
     * A denial sets stepIndex to a string resource id and notifies. A grant saves the attachment
     * without notifying.
     */
    private fun onStoragePermissionResult(result: Boolean, attachment: CsgAttachment) {
        if (!result) {
            parameters.stepIndex = R.string.permission_denied_storage
            parameters.notifyObserver()
        } else {
            CsgMediaUtils.saveAttachment(attachment, context)
        }
    }

    /**
     * Runs in this presenter's scope, so it executes on main and is skipped after cancellation.
     * The qualified this is needed because the parameter shadows the property.
     */
    private fun onContactUpdated(contact: CsgContact) {
        launch {
            this@CsgContactProfilePresenter.contact = contact
            loadParameters()
            parameters.notifyObserver()
        }
    }

    /**
     * Returns the launched Job. Only an Error response changes the view, by setting title to its
     * message.
     */
    fun startCall(waitConnected: Boolean) = launch {
        val response = callService.startCall(contact.uid, waitConnected = waitConnected)
        if (response is CsgStartCallResponse.Error) {
            parameters.title = response.message
            parameters.notifyObserver()
        }
    }

}
