/*
 * Click handler for a media gallery cell that passes its stored CsgAttachment to the view holder's
 * attachmentClickListener. Indexes 0 and 1 do the same thing. The attachment and holder are kept
 * as Object and cast when the click arrives, so a wrong type shows up only then.
 */
package unnamed;

import android.view.View;

import com.soltavia.csg4.services.attachment.CsgAttachment;
import com.soltavia.csg4.services.media_gallery.CsgMediaGalleryViewHolder;

public final class MediaGalleryAttachmentClickListener implements View.OnClickListener {
    public final int index;
    public final Object target;
    public final Object attachment;

    @Override
    public final void onClick(View view) {
        int index = this.index;
        switch (index) {
            case 0:
                ((CsgMediaGalleryViewHolder) this.target).attachmentClickListener.invoke((CsgAttachment) this.attachment);
                break;
            case 1:
                ((CsgMediaGalleryViewHolder) this.target).attachmentClickListener.invoke((CsgAttachment) this.attachment);
                break;
            default:
                // Other indexes throw NullPointerException.
                throw null;
        }
    }

    public MediaGalleryAttachmentClickListener(int index, Object target, Object attachment) {
        this.index = index;
        this.target = target;
        this.attachment = attachment;
    }
}
