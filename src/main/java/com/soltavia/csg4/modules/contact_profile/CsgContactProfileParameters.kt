/*
 * Holds the data and callbacks a contact profile screen binds to, as a CsgParameters subclass
 * typed on itself. The fields fall into four groups: optional click callbacks, contact details,
 * boolean flags, and non-null listeners that default to empty lambdas. The lateinit fields
 * (mediaGalleryList, name, aliases, status) must be assigned before they are read, or Kotlin
 * throws UninitializedPropertyAccessException.
 */
package com.soltavia.csg4.modules.contact_profile

import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.services.attachment.CsgAttachment

class CsgContactProfileParameters : CsgParameters<CsgContactProfileParameters>() {

    lateinit var mediaGalleryList: List<CsgAttachment>
    /**
     * Nullable, so callers must invoke these with a safe call; an unset callback simply does
     * nothing.
     */
    var attachmentListener: ((CsgAttachment) -> Unit)? = null
    var onEditClick: (() -> Unit)? = null
    var onDeleteClick: (() -> Unit)? = null
    var onShareClick: (() -> Unit)? = null
    var onCallClick: (() -> Unit)? = null
    var onMessageClick: (() -> Unit)? = null
    var onFavoriteClick: (() -> Unit)? = null
    var onBlockClick: (() -> Unit)? = null
    var onAddAttachmentClick: (() -> Unit)? = null
    var onSaveClick: (() -> Unit)? = null

    var title3: String? = null
    var photo: ByteArray? = null
    lateinit var name: String
    var surname: String? = null
    var company: String? = null
    lateinit var aliases: List<String>
    var email: String? = null
    var phone: String? = null

    var isFavorite: Boolean = false
    var isBlocked: Boolean = false
    var isEditable: Boolean = false
    var isVisible: Boolean = false

    var mainAlias: String? = null
    lateinit var status: String
    /** The request code the pending intent is started for, or null for plain startActivity. */
    var requestCode: Int? = null

    // The screen's callbacks
    var editClickListener: () -> Unit = {}
    /**
     * These default to empty lambdas, so a caller can invoke them directly even when no handler
     * was assigned.
     */
    var chatClickListener: () -> Unit = {}
    var profilePictureClickListener: () -> Unit = {}
    var notificationsClickListener: () -> Unit = {}
    var favoriteClickListener: () -> Unit = {}
    var aliasesClickListener: () -> Unit = {}
    var aboutClickListener: () -> Unit = {}
    var fingerprintClickListener: () -> Unit = {}
    var mediaTitleClickListener: () -> Unit = {}
    /**
     * Unlike the other listeners, this one receives the tapped attachment.
     */
    var mediaClickListener: (CsgAttachment) -> Unit = {}
}
