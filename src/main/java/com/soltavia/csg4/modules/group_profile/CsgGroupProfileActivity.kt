/*
 * Shows a group's profile screen and keeps it in step with a CsgGroupProfileParameters object
 * supplied through the CsgActivity base class. createPresenter reads the contact id from the
 * launching intent and builds the presenter. setupViews prepares the toolbar menu. bindParameters
 * wires click listeners, the scroll watcher, both lists and LiveData observers once.
 * onParametersChanged runs on each update: it consumes one-shot requests (intent, messages,
 * dialog, toast) and refreshes the header, menu items, switches and media section.
 */
package com.soltavia.csg4.modules.group_profile

import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.ViewGroupUtilsApi14
import com.bumptech.glide.Glide
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.group_profile.member_list.CsgGroupMemberAdapter
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.media_gallery.CsgMediaGalleryAdapter
import com.soltavia.csg4.utils.CsgUtils
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.utils.Utils
import kotlinx.android.synthetic.main.csg_group_profile.*
import unnamed.GroupProfileMenuClickListener

class CsgGroupProfileActivity : CsgActivity<CsgGroupProfileParameters>() {
    /**
     * Assigned only in createPresenter; reading it earlier throws because the property is
     * lateinit.
     */
    lateinit var contactUid: String

    /**
     * The cast relies on bindParameters having already installed a CsgMediaGalleryAdapter on the
     * list; before that the cast throws.
     */
    fun updateMediaGallery(parameters: CsgGroupProfileParameters) {
        val mediaGalleryList = csg_media_gallery_list.adapter as CsgMediaGalleryAdapter
        mediaGalleryList.updateList(parameters.mediaGalleryList)
        updateMediaVisibility(parameters.mediaGalleryList)
    }

    override fun createPresenter(): CsgPresenter<CsgGroupProfileParameters> {
        // Both the extras bundle and the string are forced non-null, so launching without a
        // CONTACT_UID extra crashes here.
        contactUid = intent.extras!!.getString("CONTACT_UID")!!
        return CsgGroupProfilePresenter(this, contactUid)
    }

    override fun setupViews() {
        csg_toolbar.inflateMenu(R.menu.csg_group_profile_menu)
        csg_toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white)
        csg_toolbar.setNavigationOnClickListener { finish() }
    }

    /**
     * When editable is set, the screen closes without touching any view. The one-shot fields below
     * are nulled after use, so a later update does not replay them.
     */
    override fun onParametersChanged(parameters: CsgGroupProfileParameters) {
        if (parameters.editable) {
            finish()
            return
        }

        // Pending intent, started for a result when a request code is set
        parameters.intent?.let {
            parameters.subtitle?.let { bundle ->
                startActivityForResult(it, bundle)
                parameters.subtitle = null
            } ?: run {
                startActivity(it)
            }
            // Cleared after launching, so the same intent is not started again on the next update.
            parameters.intent = null
        }

        val layout = csg_contact_profile_layout

        // Pending snackbar message
        parameters.title?.let {
            ArchiverUtils.showMessage(layout, it)
            parameters.title = null
        }

        // Pending snackbar message id
        parameters.stepIndex?.let {
            ArchiverUtils.showMessage(this, layout, it)
            parameters.stepIndex = null
        }

        // Pending dialog
        parameters.dialogBuilder?.let {
            it.create().show()
            parameters.dialogBuilder = null
        }

        // Pending toast
        parameters.description?.let {
            // resultCode is passed as the toast duration.
            Toast.makeText(this, it, parameters.resultCode).show()
            parameters.description = null
        }

        csg_collapsing_toolbar.title = parameters.name
        csg_subtitle.text = parameters.mainAlias

        // Listeners are rebuilt on every update so they capture the current parameters. Each item
        // gets its own index, from 0 to 3.
        csg_toolbar.menu.findItem(R.id.action_edit).apply {
            isVisible = parameters.admin
            setOnMenuItemClickListener(GroupProfileMenuClickListener(0, parameters))
        }

        csg_toolbar.menu.findItem(R.id.action_add_all_members).apply {
            setOnMenuItemClickListener(GroupProfileMenuClickListener(1, parameters))
        }

        csg_toolbar.menu.findItem(R.id.action_leave_group).apply {
            isVisible = parameters.pinned
            setOnMenuItemClickListener(GroupProfileMenuClickListener(2, parameters))
        }

        csg_toolbar.menu.findItem(R.id.action_deactivate_group).apply {
            isVisible = parameters.archived
            setOnMenuItemClickListener(GroupProfileMenuClickListener(3, parameters))
        }

        // The placeholder colour and the first letter of the name are set first, and the image
        // load below targets the same view.
        profile_card_picture.setImageResource(R.color.profile_picture_background)
        profile_card_picture_text.text = Utils.getFirstLetter(parameters.name)

        ViewGroupUtilsApi14.a(
                ViewGroupUtilsApi14.a(Glide.with(this), parameters.groupUid, parameters.avatarBytes),
                profile_card_picture_text
        ).into(profile_card_picture)

        aliases_count.text = parameters.aliases.size.toString()
        ViewGroupUtilsApi14.a(profile_call_button, parameters.visible)
        mute_notifications_switch.setValueSilently(parameters.locked)
        favorite_switch.setValueSilently(parameters.notificationsOn)

        // The add-member button is shown only when muted is true.
        csg_add_member_button.visibility = if (!parameters.muted) View.GONE else View.VISIBLE

        updateMediaVisibility(parameters.mediaGalleryList)
    }

    override fun bindParameters(parameters: CsgGroupProfileParameters) {
        val colorWhite = ContextCompat.getColor(this, R.color.flavor_primary_color)
        // findItem needs the menu that setupViews inflated. The tint takes the flavour primary
        // colour.
        csg_toolbar.menu.findItem(R.id.action_edit).icon.setTint(colorWhite)

        ViewGroupUtilsApi14.a(profile_call_button) { parameters.callClickListener() }
        profile_chat_button.setOnClickListener { parameters.chatClickListener() }
        profile_card_picture.setOnClickListener { parameters.profilePictureClickListener() }
        mute_notifications_switch.setListener { parameters.notificationsClickListener() }
        favorite_switch.setListener { parameters.favoriteClickListener() }
        csg_add_member_button.setOnClickListener { parameters.addMemberClickListener() }
        // Tapping the member name label does the same thing as the add-member button.
        group_member_name.setOnClickListener { parameters.addMemberClickListener() }
        aliases_card.setOnClickListener { parameters.aliasesClickListener() }
        csg_media_title.setOnClickListener { parameters.mediaTitleClickListener() }

        group_add_member.visibility = View.VISIBLE
        group_member_name.text = getString(R.string.add_members)

        // Notify once the profile cards are scrolled to the bottom
        csg_contact_profile_cards.viewTreeObserver.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                val cards = csg_contact_profile_cards
                // The view counts as at the bottom when its first child's bottom edge is no lower
                // than the visible height plus the scroll offset. For example, a child bottom of
                // 2000 with height 800 and scrollY 1200 gives 2000 <= 2000, which is true. The
                // check runs on every scroll event, so bottomReachedListener can fire many times
                // while the view stays at the bottom.
                val atBottom = cards?.let { it.getChildAt(0).bottom <= it.height + it.scrollY } ?: false
                if (atBottom) {
                    parameters.bottomReachedListener()
                }
            }
        })

        group_profile_member_list.apply {
            isFocusable = false
            stopScroll()
            layoutManager = LinearLayoutManager(this@CsgGroupProfileActivity, LinearLayoutManager.VERTICAL, false)
            // Nested scrolling is off, so the member list moves with the outer scrolling cards
            // rather than scrolling by itself.
            isNestedScrollingEnabled = false
            adapter = CsgGroupMemberAdapter(parameters.memberClickListener, parameters.memberLongClickListener)
        }

        csg_media_gallery_list.apply {
            adapter = CsgMediaGalleryAdapter(parameters.mediaGalleryList, parameters.mediaClickListener)
            layoutManager = LinearLayoutManager(this@CsgGroupProfileActivity, LinearLayoutManager.HORIZONTAL, false)
        }

        // Each emission pairs a new member list with a diff result. The list is stored before the
        // diff is dispatched, so the adapter already holds the new data when the notifications
        // arrive. The observer follows this activity's lifecycle.
        parameters.memberChanges.observe(this, Observer {
            val memberAdapter = group_profile_member_list.adapter as CsgGroupMemberAdapter
            memberAdapter.members = it.first
            it.second.dispatchUpdatesTo(memberAdapter)
        })

        parameters.loadingState.observe(this, Observer { isLoading ->
            csg_group_list_card.visibility = ViewGroupUtilsApi14.d(isLoading)
        })
    }

    /**
     * When the list has items, the gallery is shown and the title gets 5dp bottom padding. When it
     * is empty, the gallery is hidden and the title gets 7dp top and 4dp bottom padding.
     */
    fun updateMediaVisibility(parameters: List<CsgAttachment>) =
            if (!parameters.isNullOrEmpty()) {
                csg_media_gallery_list.visibility = View.VISIBLE
                csg_media_title.setPadding(0, 0, 0, CsgUtils.dpToPx(5))
            } else {
                csg_media_gallery_list.visibility = View.GONE
                csg_media_title.setPadding(0, CsgUtils.dpToPx(7), 0, CsgUtils.dpToPx(4))
            }

    /**
     * The base class uses this layout, whose views the synthetic properties above refer to.
     */
    override fun getLayoutId(): Int {
        return R.layout.csg_group_profile
    }
}
