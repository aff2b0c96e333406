/*
 * Stand-in for PhotoView 2 (com.github.chrisbanes.photoview), which no registry here serves: an
 * AppCompatImageView that shows the image; the app uses no zoom member.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
