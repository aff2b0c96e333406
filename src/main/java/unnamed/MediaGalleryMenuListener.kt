/*
 * Menu click handler for CsgMediaGalleryActivity, where kind picks between calling the delete or
 * the forward listener of the parameters with the activity's current selection. owner must be the
 * activity and params a CsgMediaGalleryParameters.
 */
package unnamed

import android.view.MenuItem
import com.soltavia.csg4.modules.media_gallery.CsgMediaGalleryActivity
import com.soltavia.csg4.modules.media_gallery.CsgMediaGalleryParameters

/**
 * Handles the media gallery's delete and forward menu items
 */
class MediaGalleryMenuListener(
    val kind: Int,
    val owner: Any,
    val params: Any
) : MenuItem.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (kind) {
            0 -> {
                (params as CsgMediaGalleryParameters)
                    .deleteClickListener(
                        (owner as CsgMediaGalleryActivity).selectedItems,
                        owner.mediaFragment,
                        owner.docsFragment,
                        owner.audioFragment
                    )
                // Delete always reports the click as handled, while forward returns whatever
                // forwardClickListener returns.
                return true
            }
            1 -> {
                return (params as CsgMediaGalleryParameters)
                    .forwardClickListener((owner as CsgMediaGalleryActivity).selectedItems)
            }
            else -> throw NullPointerException()
        }
    }
}
