/*
 * Handles taps on a media gallery item, holding the adapter, attachment and view holder untyped
 * and casting them on each click. Code 0 opens the item after a storage permission request, or in
 * selection mode marks the row and adds the item to the activity's selection. Code 1 hands the
 * item and holder to the adapter to deselect.
 */
package unnamed

import android.view.View
import androidx.core.content.ContextCompat
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.media_gallery.CsgGenericAdapter

class MediaItemClickListener(val action: Int, val adapter: Any, val attachment: Any, val holder: Any) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> (adapter as CsgGenericAdapter).also { a ->
                    val item = attachment as CsgAttachment
                    val h = holder as CsgGenericAdapter.ViewHolder
                    if (!a.activity.isSelectionMode()) {
                        // Opening the item is passed as the callback, together with both storage
                        // permission names.
                        CsgProvider.permissionsService.requestPermissions({ a.open(item) }, storageReadPermission, storageWritePermission)
                    } else {
                        h.selectionFrame.visibility = View.VISIBLE
                        h.rowLayout.setBackgroundColor(ContextCompat.getColor(a.fragment.requireContext(), R.color.lighter_grey))
                        a.activity.selectedItems.add(item)
                        // The title shows the selection count, so three selected items give "3
                        // selected"; a null toolbar throws at the assertion.
                        a.activity.createToolbar()!!.title = a.activity.selectedItems.size.toString() + " selected"
                    }
                }

            1 -> (adapter as CsgGenericAdapter).apply { deselectItem((attachment as CsgAttachment), (holder as CsgGenericAdapter.ViewHolder)) }

            else -> throw NullPointerException()
        }
    }

    /**
     * Permission names requested each time an item is opened outside selection mode.
     */
    companion object {
        val storageReadPermission = "android.permission.READ_EXTERNAL_STORAGE"
        val storageWritePermission = "android.permission.WRITE_EXTERNAL_STORAGE"
    }
}
