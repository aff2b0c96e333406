/*
 * Shows a bottom sheet with three buttons, each reporting one sound output type (Bluetooth,
 * loudspeaker or internal speaker) to whatever listener the caller assigns.
 */
package com.soltavia.csg4.utils.dialog

import android.content.Context
import android.widget.TextView

import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.services.call.CsgSoundOutputType
import com.google.android.material.bottomsheet.BottomSheetDialog

class CsgSoundOutputDialog(context: Context) : BottomSheetDialog(context) {
    /**
     * Defaults to a no-op, so taps are ignored until a listener is set; each click reads the
     * current value, so assigning it after construction still works.
     */
    var soundOutputSelectedListener: (soundOutputType: CsgSoundOutputType) -> Unit = {}

    init {
        setContentView(R.layout.sound_output_dialog)
        // The layout must hold all three ids, since a missing one makes findViewById return null
        // and !! throws while the dialog is being built.
        findViewById<TextView>(com.prireto.sc3.R.id.bluetooth_button)!!
            .setOnClickListener { soundOutputSelectedListener(CsgSoundOutputType.BLUETOOTH) }
        findViewById<TextView>(com.prireto.sc3.R.id.loud_speaker_button)!!
            .setOnClickListener { soundOutputSelectedListener(CsgSoundOutputType.LOUDSPEAKER) }
        findViewById<TextView>(com.prireto.sc3.R.id.internal_button)!!
            .setOnClickListener { soundOutputSelectedListener(CsgSoundOutputType.INTERNAL_SPEAKER) }
    }
}
