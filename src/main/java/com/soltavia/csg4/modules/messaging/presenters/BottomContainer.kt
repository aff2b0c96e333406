package com.soltavia.csg4.modules.messaging.presenters

/**
 * The enum class will be used to represent the current state of the bottom container.
 */
enum class BottomContainer {
    /**
     * Reordering these entries changes each ordinal and their compareTo results.
     */
    CHAT, VOICE_NOTE_RECORD, VOICE_NOTE_PREVIEW, WARNING
}
