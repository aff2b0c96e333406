/*
 * Shows an image attachment on a dark layout with a black status bar, handing the intent extras to
 * an ImageAttachmentViewFragment; the activity closes at once when no conversation item id was
 * supplied.
 */
package com.prireto.sc3.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.cellcrypt.voicecypherultra.R;
import com.prireto.sc3.fragments.ImageAttachmentViewFragment;
import com.prireto.sc3.logging.Logger;

public class AttachmentViewActivity extends BaseActivity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(0xFF000000);

        setContentView(R.layout.activity_layout_dark);
        if (savedInstanceState != null) {
            return;
        }
        if (findViewById(R.id.fragment) != null) {
            Long conversationItemId = Long.valueOf(getIntent().getLongExtra("CONVERSATION_ITEM_ID", -1));
            // The extra defaults to -1 when absent, so -1 means no id was passed; the activity
            // logs this and finishes before any fragment is added.
            if (conversationItemId.longValue() == -1 ) {
                Logger.logMessage(AttachmentViewActivity.class.getSimpleName(), "Attachment Id required as extra!");
                finish();
                return;
            }

            ImageAttachmentViewFragment attachmentViewFragment = new ImageAttachmentViewFragment();
            attachmentViewFragment.setArguments(getIntent().getExtras());

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment, attachmentViewFragment);
            transaction.commit();
        }
    }
}
