package com.soltavia.csg4.modules.base.intents

import android.content.ActivityNotFoundException

/** No installed activity can take the intent. */
class CsgActivityNotFoundException : ActivityNotFoundException()
