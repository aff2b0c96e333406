/*
 * Handles the buttons of the image quality dialog in the messaging activity. It reads the chosen
 * scale from the view's radio group and sends the presenter's selected files at that quality. Mode
 * 1 stores the choice as the default and sends every pending file. Any other mode sends only the
 * first file and reopens the dialog for the next one. Both modes first bind the dialog parameters
 * to the activity.
 */
package unnamed

import android.content.DialogInterface
import android.view.View
import android.widget.RadioGroup
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity
import com.soltavia.csg4.modules.messaging.parameters.CsgMessagingParameters
import com.soltavia.csg4.storage.PrivateKey
import com.prireto.sc3.R

class QualityDialogClickListener(
    private val mode: Int,
    private val activity: Any,
    private val view: Any,
    private val dialog: Any
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            1 -> {
                (activity as CsgMessagingActivity).bindQualityDialog(this.dialog as CsgMessagingParameters.QualityDialog)
                val presenter = activity.messagingPresenter
                val qualityScale = activity.getQualityScale((view as View).findViewById<RadioGroup>(R.id.radio_group))
                // Private storage keeps two values: a flag marking that a default quality is set,
                // and the scale as its toString text.
                presenter.privateStorage.putBoolean(PrivateKey.DEFAULT_IMAGE_QUALITY, true)
                presenter.privateStorage.putString(PrivateKey.IMAGE_QUALITY, qualityScale.toString())
                for (media in presenter.selectedFiles) {
                    media.quality = qualityScale
                    presenter.sendAttachment(media)
                }
                // The list is cleared only after the loop, so it is never modified while being
                // iterated.
                presenter.selectedFiles.clear()
            }
            else -> {
                (activity as CsgMessagingActivity).bindQualityDialog(this.dialog as CsgMessagingParameters.QualityDialog)
                val presenter = activity.messagingPresenter
                val qualityScale = activity.getQualityScale((view as View).findViewById<RadioGroup>(R.id.radio_group))
                // first() throws NoSuchElementException on an empty list, so this mode needs at
                // least one pending file.
                presenter.selectedFiles.first().quality = qualityScale
                presenter.sendAttachment(presenter.selectedFiles.first())
                presenter.selectedFiles.removeAt(0)
                // Files are handled one at a time. With three pending, three dialogs appear in
                // turn, and each one sends and removes the head file.
                if (! presenter.selectedFiles.isEmpty()) {
                    presenter.showQualityDialog()
                }
            }
        }
    }
}
