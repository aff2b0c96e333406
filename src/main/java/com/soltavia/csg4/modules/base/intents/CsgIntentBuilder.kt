package com.soltavia.csg4.modules.base.intents

import android.content.Intent

/** Builds the intent that lets the user pick the app that handles a file. */
interface CsgIntentBuilder {
    fun createChooserIntent(): Intent
}
