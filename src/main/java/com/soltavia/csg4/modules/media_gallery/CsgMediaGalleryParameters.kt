/*
 * Carries what the gallery activity binds and reacts to: one attachment list per tab, a flag that
 * ends selection mode on update, and delete and forward callbacks.
 */
package com.soltavia.csg4.modules.media_gallery

import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.services.attachment.CsgAttachment

class CsgMediaGalleryParameters : CsgParameters<CsgMediaGalleryParameters>() {
	lateinit var mediaList: MutableList<CsgAttachment>
	lateinit var docsList: MutableList<CsgAttachment>
	lateinit var audioList: MutableList<CsgAttachment>

	var clearSelectionOnUpdate = false
	lateinit var deleteClickListener: (List<CsgAttachment>, CsgMediaFragment, CsgDocsFragment, CsgAudioFragment) -> Boolean
	lateinit var forwardClickListener: (List<CsgAttachment>) -> Boolean
}
