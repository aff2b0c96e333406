package com.soltavia.csg4.modules.settings

/** What a tap in the settings header does. */
enum class ClickAction {
    PROFILE,
    SIGN_OUT
}
