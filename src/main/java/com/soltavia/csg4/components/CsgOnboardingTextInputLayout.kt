/*
 * Hosts an onboarding text field by inflating a fixed layout into itself and moving any EditText
 * child declared in XML into the input card. It also exposes an error line and an info icon that
 * can be shown or hidden. The styled attributes are read right after inflation, so the error
 * TextView already exists when its color is applied.
 */
package com.soltavia.csg4.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.prireto.sc3.R

class CsgOnboardingTextInputLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    init {
        ViewGroup.inflate(context, com.cellcrypt.voicecypherultra.R.layout.csg_onboarding_input_text_layout, this)

        attrs?.let {
            context.obtainStyledAttributes(it, R.styleable.CsgOnboardingTextInputLayout).apply {
                // Index 0 is the first attribute of the styleable; when it is set, its color state
                // list tints the error text.
                if (hasValue(0)) findViewById<TextView>(R.id.error_message).setTextColor(getColorStateList(0))
                recycle()
            }
        }
    }
    /**
     * Set by addView when an EditText child arrives; stays null if none was added.
     */
    var editText: EditText? = null

    // An EditText child is placed inside the input card instead of this layout
    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        // An EditText goes into the card at index 0, so it is drawn below the card's other
        // children, with its width and height copied into FrameLayout params.
        when (child) {
            is EditText -> { findViewById<CardView>(R.id.input_frame).addView(child, 0, params?.let { FrameLayout.LayoutParams(it) }); editText = child }
            else -> super.addView(child, index, params)
        }
    }

    fun setErrorMessage(errorMessage: String?) {
        findViewById<TextView>(R.id.error_message).let {
            it.text = errorMessage
            // Null, empty or whitespace-only text hides both the message and its frame, so "  "
            // hides them.
            it.visibility = when (errorMessage.isNullOrBlank()) { true -> View.GONE; else -> View.VISIBLE }
        }
        findViewById<View>(R.id.error_frame).let {
            it.visibility = when (errorMessage.isNullOrBlank()) { true -> View.GONE; else -> View.VISIBLE }
        }
    }

    fun setInfoIconClickListener(listener: () -> Unit) {
        findViewById<ImageView>(R.id.info_icon).apply {
            setOnClickListener { listener() }
        }
    }

    fun setInfoIconEnabled(enable: Boolean) {
        findViewById<ImageView>(R.id.info_icon).apply {
            visibility = if (enable) View.VISIBLE else View.GONE
        }
    }
}
