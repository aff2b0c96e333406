/*
 * Fills ProfilePictureFragment's public picture and initial views from the inflated layout by id,
 * and clears them on unbind.
 */
package com.prireto.sc3.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cellcrypt.voicecypherultra.R;
import com.github.chrisbanes.photoview.PhotoView;

public class ProfilePictureFragment_ViewBinding implements Unbinder {
    private ProfilePictureFragment target;

    public ProfilePictureFragment_ViewBinding(ProfilePictureFragment target, View view) {
        this.target = target;
        // Throws if the id is missing or the view is not a PhotoView, and the message names the
        // field.
        target.profilePictureView = Utils.findRequiredViewAsType(view, R.id.profile_image, "field 'profilePictureView'", PhotoView.class);
        target.profileInitialView = Utils.findRequiredViewAsType(view, R.id.profile_initial, "field 'profileInitialView'", TextView.class);
    }

    /**
     * Clears the bound fields so they no longer hold their views.
     */
    @Override
    public void unbind() {
        ProfilePictureFragment target = this.target;
        // A second unbind finds target already null and returns without touching the fragment.
        if (target == null) {
            return;
        }
        this.target = null;
        target.profilePictureView = null;
        target.profileInitialView = null;
    }
}
