package com.prireto.sc3.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cellcrypt.voicecypherultra.R;
import com.github.chrisbanes.photoview.PhotoView;

public class ProfilePictureFragment_ViewBinding implements Unbinder {
    public ProfilePictureFragment_ViewBinding(ProfilePictureFragment target, View view) {
        // findRequiredViewAsType fails if either view is missing from the layout or has another
        // type.
        target.profilePictureView = Utils.findRequiredViewAsType(view, R.id.profile_image, "field 'profilePictureView'", PhotoView.class);
        target.profileInitialView = Utils.findRequiredViewAsType(view, R.id.profile_initial, "field 'profileInitialView'", TextView.class);
    }

    /**
     * Nothing is released, so the bound fields keep their views.
     */
    @Override
    public void unbind() {
    }
}
