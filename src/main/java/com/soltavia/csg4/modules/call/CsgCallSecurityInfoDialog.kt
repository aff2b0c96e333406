/*
 * Shows a remote client's security details in a full-screen bottom sheet. onCreate inflates the
 * layout, casts the security info to CsgDefaultSecurityInfo and copies its colour, name, avatar
 * and HTML subtitle into the views. When the dialog is shown, adjustBottomSheetHeight stretches
 * the sheet to the window height so it opens fully expanded.
 */
package com.soltavia.csg4.modules.call

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.services.call.CsgDefaultSecurityInfo
import com.soltavia.csg4.services.call.CsgSecurityInfo
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Displays security information about a remote client.
 */
internal class CsgCallSecurityInfoDialog(val activity: FragmentActivity, val securityInfo: CsgSecurityInfo) :
    BottomSheetDialog(activity, 0) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.csg_call_security_dialog)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // The cast throws ClassCastException for any other CsgSecurityInfo type, and each !!
        // lookup below throws if the layout lacks that id.
        val defaultSecurityInfoImpl = securityInfo as CsgDefaultSecurityInfo
        findViewById<CoordinatorLayout>(R.id.coordinator_layout)!!.setBackgroundColor(defaultSecurityInfoImpl.backgroundColor)
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar_layout)!!.setContentScrimColor(defaultSecurityInfoImpl.backgroundColor)
        findViewById<FrameLayout>(R.id.security_info_icon_container)!!.setBackgroundColor(defaultSecurityInfoImpl.backgroundColor)
        findViewById<Toolbar>(R.id.toolbar)!!.setNavigationOnClickListener { dismiss() }
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar_layout)!!.title =
            context.getString(R.string.security_info_title, defaultSecurityInfoImpl.displayName)
        findViewById<ImageView>(R.id.security_info_icon)!!.setImageDrawable(defaultSecurityInfoImpl.avatar)
        // Html.fromHtml with a mode flag exists only from API 24 (N), so older devices use the
        // single-argument form; a null subtitle throws here.
        findViewById<TextView>(R.id.security_info_description)!!.text =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Html.fromHtml(defaultSecurityInfoImpl.subtitle!!, Html.FROM_HTML_MODE_COMPACT)
            else Html.fromHtml(defaultSecurityInfoImpl.subtitle!!)
        // The height is adjusted each time the dialog is shown, after onCreate has set the
        // content.
        setOnShowListener { adjustBottomSheetHeight() }
    }

    private fun adjustBottomSheetHeight() {
        // design_bottom_sheet is the material library's container for the sheet content; if it is
        // not found, nothing changes.
        findViewById<FrameLayout>(R.id.design_bottom_sheet)?.let { bottomSheet ->
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            val windowHeight = displayMetrics.heightPixels
            bottomSheet.layoutParams = bottomSheet.layoutParams.apply {
                height = windowHeight
            }
            // A peek height equal to the window height plus skipCollapsed makes the sheet open
            // fully expanded, and a downward drag hides it instead of collapsing it.
            BottomSheetBehavior.from(bottomSheet).apply {
                peekHeight = windowHeight
                skipCollapsed = true
                isHideable = true
            }
        }
    }
}
