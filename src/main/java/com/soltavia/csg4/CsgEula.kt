/*
 * Shows the EULA in this WebView and keeps a supplied agree button disabled until the user scrolls
 * to the bottom of the document. setupAgreeButton must run first: it stores the button, sets the
 * zoom and loads the document, and onScrollChanged then reads that button on every scroll. The
 * button is enabled when a scroll brings the bottom edge close enough, or half a second after
 * loading ends if the content already fits the view. Links inside the document open in an outside
 * app.
 */
package com.soltavia.csg4

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.core.content.ContextCompat
import com.cellcrypt.voicecypherultra.R
import com.prireto.sc3.MainApplication
import kotlin.math.floor

/**
 * @property agreeButton is disabled at first, this views goal is that user is required to
 *  scroll to the very bottom of the EULA before agreeing to it
 */
class CsgEula
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0,
    ) : WebView(context, attrs, defStyle) {
        // Set only by setupAgreeButton, so a scroll before that call throws because the property
        // is not yet initialized.
        private lateinit var agreeButton: Button
        // Zoom percent passed to setInitialScale and reused to turn the unscaled contentHeight
        // into pixels.
        private val initialScale = 150

        override fun onScrollChanged(
            l: Int,
            t: Int,
            oldl: Int,
            oldt: Int,
        ) {
            // Example: contentHeight 2000 at scale 150 gives 3000; with a view height of 800 and t
            // of 2195, 3000 minus 2995 leaves 5, which enables the button.
            val contentHeight = floor((this.contentHeight * initialScale / 100).toDouble())
            val maxScrollY = contentHeight - (this.height + t)
            // Enable agreeing once the bottom of the document is within 10 pixels
            if (maxScrollY <= 10) {
                agreeButton.isEnabled = true
                agreeButton.setTextColor(
                    ContextCompat.getColor(
                        MainApplication.appContext,
                        R.color.flavor_primary_color,
                    ),
                )
            }
            super.onScrollChanged(l, t, oldl, oldt)
        }

        fun setupAgreeButton(agreeButton: Button) {
            this.clearCache(true)
            this.setInitialScale(initialScale)
            this.agreeButton = agreeButton
            val path = this.context.getString(R.string.legal_document_eula_path)
            // With no document configured, the agreement is accepted at once by clicking the
            // button for the user.
            if (path.isEmpty()) {
                this.agreeButton.performClick()
            } else {
                this.loadUrl(path)

                this.webViewClient =
                    object : WebViewClient() {
                        override fun onPageFinished(
                            view: WebView,
                            url: String,
                        ) {
                            // The fit check runs on the main looper 500 ms after loading ends, not
                            // inside the callback itself.
                            Handler(Looper.getMainLooper()).postDelayed(
                                object : Runnable {
                                    override fun run() {
                                        // Enable the button right away when the whole document fits without scrolling
                                        if (this@CsgEula.computeVerticalScrollRange() <= this@CsgEula.height) {
                                            this@CsgEula.agreeButton.isEnabled = true
                                            this@CsgEula.agreeButton.setTextColor(
                                                ContextCompat.getColor(
                                                    MainApplication.appContext,
                                                    R.color.flavor_primary_color,
                                                ),
                                            )
                                        }
                                    }
                                },
                                500,
                            )
                        }

                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?,
                        ): Boolean {
                            // Every link is handed to the system as an ACTION_VIEW intent, and
                            // returning true stops the WebView from navigating itself.
                            view!!.context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(request!!.url.toString())),
                            )
                            return true
                        }
                    }
            }
        }
    }
