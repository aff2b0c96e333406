/*
 * Fills ImageAttachmentViewFragment's public image and progress fields from the inflated layout by
 * id, and clears them again on unbind.
 */
package com.prireto.sc3.fragments;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cellcrypt.voicecypherultra.R;
import com.github.chrisbanes.photoview.PhotoView;

public class ImageAttachmentViewFragment_ViewBinding implements Unbinder {
    private ImageAttachmentViewFragment target;

    public ImageAttachmentViewFragment_ViewBinding(ImageAttachmentViewFragment target, View view) {
        this.target = target;
        // findRequiredViewAsType throws when the id is missing or the view has another type, and
        // the message names the field.
        target.imageView = Utils.findRequiredViewAsType(view, R.id.attachment_image, "field 'imageView'", PhotoView.class);
        target.progressBar = Utils.findRequiredViewAsType(view, R.id.attachment_pbar, "field 'progressBar'", ProgressBar.class);
    }

    /**
     * Clears the bound fields so they no longer keep their views.
     */
    @Override
    public void unbind() {
        ImageAttachmentViewFragment target = this.target;
        // target is cleared first, so a second unbind finds null and leaves the fragment alone.
        if (target != null) {
            this.target = null;
            target.imageView = null;
            target.progressBar = null;
        }
    }
}
