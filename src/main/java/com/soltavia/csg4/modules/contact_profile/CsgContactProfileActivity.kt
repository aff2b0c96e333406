/*
 * Shows a contact's profile driven by a parameters object, with a presenter created from the
 * CONTACT_UID intent extra. setupViews prepares the toolbar. bindParameters wires the click and
 * switch listeners to callbacks held in the parameters and installs the media gallery adapter.
 * onParametersChanged redraws the header, picture, switches and button visibility, and runs
 * one-shot requests stored in the parameters. updateMediaGallery casts the list's adapter to
 * CsgMediaGalleryAdapter, so it relies on bindParameters having installed that adapter first.
 */
package com.soltavia.csg4.modules.contact_profile

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ViewGroupUtilsApi14
import com.bumptech.glide.Glide
import com.soltavia.csg4.CsgSwitch
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.media_gallery.CsgMediaGalleryAdapter
import com.soltavia.csg4.utils.CsgUtils
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.prireto.sc3.R
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.utils.Utils

class CsgContactProfileActivity : CsgActivity<CsgContactProfileParameters>() {

    private lateinit var contactUid: String

    override fun getLayoutId() = com.cellcrypt.voicecypherultra.R.layout.csg_contact_profile

    /**
     * Each one-shot field is nulled right after use, so a later change with the same parameters
     * object does not relaunch the intent or reshow the message, dialog or toast.
     */
    override fun onParametersChanged(parameters: CsgContactProfileParameters) {
        parameters.intent?.let {
            if (parameters.requestCode != null) {
                // The !! is needed because requestCode is a mutable property that Kotlin cannot
                // smart-cast, and it is cleared so the next intent is not also started for a
                // result.
                startActivityForResult(it, parameters.requestCode!!)
                parameters.requestCode = null
            } else {
                startActivity(it)
            }
            parameters.intent = null
        }

        parameters.title?.let {
            ArchiverUtils.showMessage(findViewById<CoordinatorLayout>(R.id.csg_contact_profile_layout), it)
            parameters.title = null
        }

        parameters.stepIndex?.let {
            ArchiverUtils.showMessage(this, findViewById<CoordinatorLayout>(R.id.csg_contact_profile_layout), it)
            parameters.stepIndex = null
        }

        parameters.dialogBuilder?.let {
            it.create().show()
            parameters.dialogBuilder = null
        }

        parameters.description?.let {
            // The toast duration is taken from parameters.resultCode.
            Toast.makeText(this, it, parameters.resultCode).show()
            parameters.description = null
        }

        val collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.csg_collapsing_toolbar)
        collapsingToolbar.title = parameters.name

        val companyText = findViewById<TextView>(R.id.csg_subtitle)
        companyText.text = parameters.mainAlias

        val toolbar = findViewById<Toolbar>(R.id.csg_toolbar)
        // The listener is reattached on every change, and returning true marks the menu click as
        // handled.
        toolbar.menu.findItem(com.cellcrypt.voicecypherultra.R.id.action_edit).setOnMenuItemClickListener {
            parameters.editClickListener(); true
        }

        // A plain background colour and the name's first letter are set first; the image request
        // built below then targets the same ImageView.
        findViewById<ImageView>(R.id.profile_card_picture)
            .setImageResource(com.cellcrypt.voicecypherultra.R.color.profile_picture_background)
        findViewById<TextView>(R.id.profile_card_picture_text).text = Utils.getFirstLetter(parameters.name)

        val builder = ViewGroupUtilsApi14.a(Glide.with(this), parameters.title3, parameters.photo)
        ViewGroupUtilsApi14.a(builder, findViewById<TextView>(R.id.profile_card_picture_text))
            .into(findViewById<ImageView>(R.id.profile_card_picture))

        findViewById<TextView>(R.id.contact_aliases_count).text = parameters.aliases.size.toString()

        // The mute switch mirrors isBlocked and the favourite switch mirrors isFavorite.
        findViewById<CsgSwitch>(R.id.contact_mute_notifications).setValueSilently(parameters.isBlocked)
        findViewById<CsgSwitch>(R.id.contact_profile_card_favorite).setValueSilently(parameters.isFavorite)

        findViewById<TextView>(R.id.contact_fingerprint_text).text = parameters.company

        // The call button follows isEditable and the video button follows isVisible, and GONE
        // removes each from the layout entirely.
        findViewById<ImageButton>(R.id.contact_profile_call_button).visibility =
            if (parameters.isEditable) View.VISIBLE else View.GONE
        findViewById<ImageButton>(R.id.contact_profile_video_call).visibility =
            if (parameters.isVisible) View.VISIBLE else View.GONE

        // Only visibility is refreshed here. The adapter's list is replaced only by
        // updateMediaGallery.
        updateMediaVisibility(parameters.mediaGalleryList)
    }

    fun updateMediaGallery(parameters: CsgContactProfileParameters) {
        (findViewById<RecyclerView>(R.id.csg_media_gallery_list).adapter as CsgMediaGalleryAdapter).also {
            it.updateList(parameters.mediaGalleryList)
            updateMediaVisibility(parameters.mediaGalleryList)
        }
    }

    companion object {
        /**
         * The cast throws ClassCastException if the base class holds any other presenter type.
         */
        fun presenterOf(activity: CsgContactProfileActivity) = activity.presenter as CsgContactProfilePresenter
    }

    override fun createPresenter(): CsgPresenter<CsgContactProfileParameters> {
        // Both !! throw if the activity was started without extras or without a CONTACT_UID
        // string. contactUid is stored before the presenter is built with the same value.
        intent.extras!!.getString("CONTACT_UID")!!
            .let {
                contactUid = it
                return CsgContactProfilePresenter(this, it)
            }
    }

    override fun setupViews() {
        // The menu must be inflated before bindParameters and onParametersChanged look up
        // action_edit, because both dereference the found item.
        findViewById<Toolbar>(R.id.csg_toolbar).inflateMenu(com.cellcrypt.voicecypherultra.R.menu.csg_edit_profile_menu)
        findViewById<Toolbar>(R.id.csg_toolbar).setNavigationIcon(com.cellcrypt.voicecypherultra.R.drawable.ic_arrow_left_white)
        // The back arrow simply finishes the activity.
        findViewById<Toolbar>(R.id.csg_toolbar).setNavigationOnClickListener { finish() }
    }

    override fun bindParameters(parameters: CsgContactProfileParameters) {
        // The edit icon is tinted with the flavour's primary colour.
        val color = ContextCompat.getColor(this, com.cellcrypt.voicecypherultra.R.color.flavor_primary_color)
        findViewById<Toolbar>(R.id.csg_toolbar).menu.findItem(com.cellcrypt.voicecypherultra.R.id.action_edit).icon.setTint(color)

        ViewGroupUtilsApi14.a(findViewById<ImageButton>(R.id.contact_profile_call_button)) {
            // The call button passes false to startCall and the video button passes true. Both go
            // through the presenter rather than the parameters.
            presenterOf(this).startCall(false)
        }

        ViewGroupUtilsApi14.a(findViewById<ImageButton>(R.id.contact_profile_video_call)) {
            presenterOf(this).startCall(true)
        }

        findViewById<ImageButton>(R.id.contact_profile_chat_button).setOnClickListener {
            parameters.chatClickListener()
        }
        findViewById<ImageView>(R.id.profile_card_picture).setOnClickListener {
            parameters.profilePictureClickListener()
        }
        findViewById<CsgSwitch>(R.id.contact_mute_notifications).setListener {
            parameters.notificationsClickListener()
        }
        findViewById<CsgSwitch>(R.id.contact_profile_card_favorite).setListener {
            parameters.favoriteClickListener()
        }
        findViewById<CardView>(R.id.contact_aliases_card).setOnClickListener {
            parameters.aliasesClickListener()
        }
        findViewById<CardView>(R.id.contact_about_card).setOnClickListener {
            parameters.aboutClickListener()
        }
        // The fingerprint icon and its text both trigger the same callback.
        findViewById<ImageView>(R.id.csg_fingerprint_icon).setOnClickListener {
            parameters.fingerprintClickListener()
        }
        findViewById<TextView>(R.id.contact_fingerprint_text).setOnClickListener {
            parameters.fingerprintClickListener()
        }

        findViewById<RelativeLayout>(R.id.csg_media_title).setOnClickListener {
            parameters.mediaTitleClickListener()
        }

        // The adapter starts with the list as it is at bind time. Later lists reach it only
        // through updateMediaGallery.
        findViewById<RecyclerView>(R.id.csg_media_gallery_list).adapter = CsgMediaGalleryAdapter(
            parameters.mediaGalleryList,
            parameters.mediaClickListener
        )
        // A horizontal, non-reversed strip of media items.
        findViewById<RecyclerView>(R.id.csg_media_gallery_list).layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
    }

    /**
     * With attachments, the list is shown and the title gets 0 top and 5dp bottom padding. With an
     * empty list, the list is hidden and the title gets 5dp top and 4dp bottom padding.
     */
    fun updateMediaVisibility(mediaGalleryList: List<CsgAttachment>) {
        if (mediaGalleryList.isNotEmpty()) {
            findViewById<RecyclerView>(R.id.csg_media_gallery_list).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.csg_media_title).setPaddingRelative(0, 0, 0, CsgUtils.dpToPx(5))
        } else {
            findViewById<RecyclerView>(R.id.csg_media_gallery_list).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.csg_media_title).setPaddingRelative(0, CsgUtils.dpToPx(5), 0, CsgUtils.dpToPx(4))
        }
    }
}
