package com.soltavia.csg4.modules.messaging

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.modules.messaging.AttachmentSelectType.CAMERA
import com.soltavia.csg4.modules.messaging.AttachmentSelectType.FILES
import com.soltavia.csg4.modules.messaging.AttachmentSelectType.GALLERY
import com.soltavia.csg4.utils.view.animation.CsgSlideUpVisibilityAnimation
import com.soltavia.csg4.utils.view.animation.CsgVisibilityAnimation
import com.prireto.sc3.R

class CsgAttachmentSelectorView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * Defaults are no-ops, so taps before a listener is registered do nothing.
     */
    private var onCloseListener = { }

    private var onSelectListener: ((type: AttachmentSelectType) -> Unit) = { }

    private val typeViews: MutableMap<AttachmentSelectType, View> = mutableMapOf()

    private var visibilityAnimation: CsgVisibilityAnimation = CsgSlideUpVisibilityAnimation(100)

    init {
        inflate(context, R.layout.attachment_selector, this)
        // Starts hidden and transparent, so the first toggle() takes the show branch.
        this.visibility = View.GONE
        this.alpha = 0f

        // Only views put in this map get a select click listener, and setupOnSelect reads it once
        // during init.
        typeViews[CAMERA] = findViewById(R.id.camera)
        typeViews[GALLERY] = findViewById(R.id.gallery)
        typeViews[FILES] = findViewById(R.id.files)

        setupOnClose()
        setupOnSelect(typeViews)
    }

    private fun setupOnClose() {
        // Taps on the type views are taken by their own listeners; a tap elsewhere on this view
        // closes it.
        this.setOnClickListener { onCloseListener.invoke() }
    }

    /**
     * Each click calls the current onSelectListener, so a listener set after init still takes
     * effect.
     */
    private fun setupOnSelect(types: Map<AttachmentSelectType, View>) {
        types.forEach { (type, view) ->
            view.setOnClickListener { onSelectListener.invoke(type) }
        }
    }

    /**
     * Toggles the selection view visibility
     */
    public fun toggle() {
        // Only VISIBLE counts as open; INVISIBLE or GONE both show. GONE is set after the hide
        // ends and VISIBLE before the show starts, so the view stays on screen while animating.
        when (visibility) {
            VISIBLE -> visibilityAnimation.hide(this).withEndAction{ visibility = GONE}
            else -> visibilityAnimation.show(this).withStartAction { visibility = VISIBLE}
        }
    }

    /**
     * Register the action done on close
     *
     * @param listener Work to be done when the selection view is closes
     */
    public fun setOnCloseListener(listener: () -> Unit) {
        onCloseListener = listener
    }

    /**
     * Register the action done on select
     *
     * @param listener Work to be done when a type is selected
     */
    public fun setOnSelectListener(listener: (type: AttachmentSelectType) -> Unit) {
        onSelectListener = listener
    }

    /**
     * Set the visibility of a view in the context of attachment selector
     *
     * @param type The type which needs to be made visible or invisible
     */
    public fun setTypeVisibility(type: AttachmentSelectType, visibility: Boolean) {
        // A type with no registered view is ignored.
        typeViews[type]?.visibility = ViewGroupUtilsApi14.c(visibility)
    }

}
