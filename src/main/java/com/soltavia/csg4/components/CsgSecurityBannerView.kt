/*
 * Shows a banner whose background color, title text and trailing title icon come from the given
 * security info.
 */
package com.soltavia.csg4.components

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.soltavia.csg4.services.call.CsgDefaultSecurityInfo
import com.soltavia.csg4.services.call.CsgSecurityInfo
import com.prireto.sc3.R

class CsgSecurityBannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        ViewGroup.inflate(context, com.cellcrypt.voicecypherultra.R.layout.csg_security_banner_view, this)
    }

    fun setSecurityInfo(securityInfo: CsgSecurityInfo) {
        // Only CsgDefaultSecurityInfo is accepted; any other CsgSecurityInfo makes this cast throw
        // ClassCastException.
        val defaultSecurityInfo = securityInfo as CsgDefaultSecurityInfo

        setBackgroundColor(defaultSecurityInfo.backgroundColor)

        findViewById<TextView>(R.id.security_info_title).apply {
            text = defaultSecurityInfo.displayName
        }
        findViewById<TextView>(R.id.security_info_title).apply {
            // The drawable is placed on the right of the title, with bounds set from its intrinsic
            // size.
            setCompoundDrawablesWithIntrinsicBounds(null, null, defaultSecurityInfo.background, null)
        }
    }
}
