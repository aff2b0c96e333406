/*
 * Builds the display state for one contact's media gallery and handles the gallery's delete and
 * forward actions. On construction the presenter loads the contact's attachments, splits them into
 * image/video, document and audio lists, sets a title and binds its two click handlers into the
 * shared parameters object. Deleting removes the attachments from storage and from the three
 * fragments' adapters. Forwarding stores the selection and hands the observer an intent for
 * contact selection. onActivityResult then forwards the stored attachments on the IO dispatcher.
 */
package com.soltavia.csg4.modules.media_gallery

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.forwardAttachments
import com.soltavia.csg4.modules.contact_select.CsgContactSelectActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.AttachmentServiceImpl
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.contact.ContactServiceImpl
import com.soltavia.csg4.services.contact.CsgContact
import com.soltavia.csg4.services.media_gallery.CsgGenericAdapter
import com.soltavia.csg4.services.media_gallery.CsgMediaAdapter
import com.soltavia.csg4.utils.CsgMediaUtils
import com.prireto.sc3.modules.messaging.MessageType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent
import org.koin.core.inject
import kotlin.coroutines.CoroutineContext

class CsgMediaGalleryPresenter(
    private val context: Context,
    private val contactUid: String
) : CsgPresenter<CsgMediaGalleryParameters>(),
    CoroutineScope, KoinComponent {

    private val dispatchersDelegate = inject<CsgDispatchers>()
    /**
     * The main dispatcher is paired with a fresh Job, so cancel() in detach stops any forwarding
     * coroutine that is still running.
     */
    override val coroutineContext: CoroutineContext = dispatchersDelegate.value.main + Job()
    /**
     * This may be null; the title then falls back to a string resource, and attachments are
     * requested with a null id.
     */
    private val contact: CsgContact? =
        (CsgProvider.contactService as ContactServiceImpl).getContact(contactUid)
    private val parameters: CsgMediaGalleryParameters =
        CsgMediaGalleryParameters()
    /**
     * This is set by onForwardClick and read in onActivityResult, so it must outlive the trip to
     * the contact-select screen. It is cleared only after forwarding completes.
     */
    private var selectedAttachments: List<CsgAttachment>? = null

    init {
        val allAttachmentList: List<CsgAttachment> =
            (CsgProvider.attachmentService as AttachmentServiceImpl).getAttachmentsForContact(contact?.id)

        // Only IMAGE and VIDEO attachments reach mediaList. Any other type goes only to the two
        // lists built below.
        val mediaTypes = arrayOf(MessageType.IMAGE, MessageType.VIDEO)
        parameters.mediaList =
            allAttachmentList.filter { mediaTypes.contains(it.attachmentType) }.toMutableList()
        // Both lists come from the same full list; only the nonVisulaMediaRequired flag differs,
        // false for docs and true for audio.
        parameters.docsList =
            CsgMediaUtils.getNonVisualMedia(allAttachmentList, nonVisulaMediaRequired = false)
        parameters.audioList =
            CsgMediaUtils.getNonVisualMedia(allAttachmentList, nonVisulaMediaRequired = true)
        parameters.title =
            if (contact == null) context.getString(R.string.shared_media) else contact.displayName
        // These bound references let the view call back into this presenter instance.
        parameters.deleteClickListener = ::onDeleteClick
        parameters.forwardClickListener = ::onForwardClick
    }

    override fun getParameters(): CsgMediaGalleryParameters =
        parameters

    /**
     * Cancelling the scope here means a forward result that arrives after detach never updates
     * parameters.
     */
    override fun detach() {
        super.detach()
        cancel()
    }

    override fun attach(observer: CsgObserver<CsgMediaGalleryParameters>) {
        parameters.observer = observer
    }

    private fun onDeleteClick(
        attachments: List<CsgAttachment>,
        mediaFragment: CsgMediaFragment,
        docsFragment: CsgDocsFragment,
        audioFragment: CsgAudioFragment
    ): Boolean {
        CsgMediaUtils.deleteAttachments(attachments)

        // requireView throws if a fragment has no view, so all three fragments must be created
        // when a delete happens.
        val mdaList = mediaFragment.requireView().findViewById<RecyclerView>(com.prireto.sc3.R.id.csg_media_list)
        val mdaAdapter = mdaList.adapter as CsgMediaAdapter
        // The media adapter's list is edited in place and then fully refreshed, while the other
        // two adapters handle removal through removeItems.
        for (attachment in attachments) mdaAdapter.attachments.remove(attachment)
        mdaAdapter.notifyDataSetChanged()

        val docList = docsFragment.requireView().findViewById<RecyclerView>(com.prireto.sc3.R.id.csg_docs_list)
        val docAdapter = docList.adapter as CsgGenericAdapter
        docAdapter.removeItems(attachments)

        val audList = audioFragment.requireView().findViewById<RecyclerView>(com.prireto.sc3.R.id.csg_audio_list)
        val audAdapter = audList.adapter as CsgGenericAdapter
        audAdapter.removeItems(attachments)

        parameters.description =
            context.getString(R.string.deleted_successfully)
        parameters.clearSelectionOnUpdate = true
        parameters.notifyObserver()
        return true
    }

    private fun onForwardClick(
        attachments: List<CsgAttachment>
    ): Boolean {
        selectedAttachments = attachments

        val intent = Intent(context, CsgContactSelectActivity::class.java)
        intent.putExtra(
            "REMOVE_GROUP_FROM_SELECT_LIST",
            false
        )

        parameters.intent = intent
        // request code of the contact selection, checked in onActivityResult
        parameters.subtitle = 990
        parameters.notifyObserver()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent) {
        // Any other request code or a non-OK result is ignored, and selectedAttachments keeps its
        // value.
        if (resultCode == Activity.RESULT_OK && requestCode == 990) {
            if (intent.hasExtra("CONTACT_UID_LIST")) {
                // A missing list yields an empty list, so forwarding runs with no recipients.
                val contactList =
                    intent.extras!!.getCharSequenceArrayList("CONTACT_UID_LIST")
                        ?: emptyList<String>()
                // The forward call runs on the IO dispatcher; the description update and the reset
                // afterwards run on the main dispatcher.
                launch {
                    withContext(dispatchersDelegate.value.io) {
                        CsgMediaUtils.forwardAttachments(
                            selectedAttachments!!,
                            contactList,
                            context
                        )
                    }
                    parameters.description =
                        context.getString(R.string.attachments_forwarded)
                    parameters.notifyObserver()
                    selectedAttachments = null
                }
            }
        }
    }
}
