/*
 * Shows one conversation item's image attachment in a zoomable view, with toolbar actions to
 * export it to the gallery or share it. onCreate loads the attachment named by the
 * "CONVERSATION_ITEM_ID" argument and wraps it in a presenter. onViewCreated binds the views, and
 * onResume then draws the image through that presenter. Each menu action first asks for storage
 * permissions, then on grant shows a confirmation dialog whose listener receives this fragment;
 * exportAttachmentData and shareAttachmentData forward to the presenter, and startShare opens the
 * share chooser.
 */
package com.prireto.sc3.fragments;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;

import butterknife.ButterKnife;

import com.cellcrypt.voicecypherultra.R;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.permission.CsgPermissionsService;
import com.soltavia.csg4.utils.CsgDialogUtils;
import com.soltavia.csg4.utils.CsgViewUtils;
import com.github.chrisbanes.photoview.PhotoView;
import com.prireto.sc3.MainApplication;
import com.prireto.sc3.activities.BaseActivity;
import com.prireto.sc3.controller.ToolbarController;
import com.prireto.sc3.presenters.ImageAttachmentPresenterImpl;
import com.prireto.sc3.storage.dao.DbAttachment;
import com.prireto.sc3.storage.repository.ConversationItemRepositoryImpl;
import com.prireto.sc3.utils.ArchiverUtils;
import com.prireto.sc3.utils.Utils;

import app.fragment.listener.ImageAttachmentActionListener;
import app.fragment.listener.ImageAttachmentShareListener;

public class ImageAttachmentViewFragment extends BaseFragment {

    /**
     * Set from the layout by the binding during onViewCreated and set back to null on unbind, so
     * it is null before the view exists.
     */
    public PhotoView imageView;

    public ProgressBar progressBar;

    /**
     * Created in onCreate; onResume reads both the attachment and the bound views back through it.
     */
    public ImageAttachmentPresenterImpl presenter;
    /**
     * Taken from the provider when the fragment is constructed, so it is ready before any menu
     * item can be chosen.
     */
    public CsgPermissionsService permissionsService = CsgProvider.INSTANCE.getPermissionsService();

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_attachment_view, viewGroup, false);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // getArguments() must not be null here; a missing key gives 0, which is then used as the
        // item id.
        Long conversationItemId = getArguments().getLong("CONVERSATION_ITEM_ID");

        // loadAttachment is reached through the implementation class, so the repository must be
        // that type or the cast throws ClassCastException.
        DbAttachment attachment = ((ConversationItemRepositoryImpl) CsgProvider.INSTANCE.getStorageAgent()
                .getConversationItemRepository()).loadAttachment(conversationItemId);

        // The presenter keeps the loaded attachment, and onResume later reads it back to show the image.
        this.presenter = new ImageAttachmentPresenterImpl(attachment, this, getContext());

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would never be
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean shouldShowToolbar() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Must run before onResume, which reaches imageView and progressBar through the presenter.
        ButterKnife.bind(this, view);
    }

    @Override
    public String getTitle() {
        return getString(R.string.media);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host must be a BaseActivity; the controller is kept in the inherited field as well
        // as used for the title.
        ToolbarController controller = ((BaseActivity) ImageAttachmentViewFragment.this.getActivity()).getToolbarController();
        this.toolbarController = controller;
        controller.actionBar.setTitle(getTitle());

        ImageAttachmentPresenterImpl presenter = this.presenter;
        // Passes the fragment's root view, the attachment's file path and its key material decoded
        // from base64, with the PhotoView as the target.
        CsgViewUtils.loadImage(
            presenter.view.getView(),
            presenter.attachment.path,
            Utils.base64Decode(presenter.attachment.keyMaterial),
            presenter.view.imageView);

        // INVISIBLE rather than GONE, so the bar keeps its space in the layout.
        presenter.view.progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actions_attachments_view_fragment, menu);
        // Share is hidden when either flag asks for it; for example sharing_enabled true with
        // disable_external_content true still hides share, together with export.
        if (!MainApplication.getAppContext().getResources().getBoolean(R.bool.sharing_enabled)) {
            MenuItem shareItem = menu.findItem(R.id.action_share);
            shareItem.setVisible(false);
        }
        if (getResources().getBoolean(R.bool.disable_external_content)) {
            MenuItem exportItem = menu.findItem(R.id.action_export_to_gallery);
            exportItem.setVisible(false);
            MenuItem shareItem = menu.findItem(R.id.action_share);
            shareItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_export_to_gallery:
                // Both actions need write and read storage access; the method reference receives
                // whether they were granted.
                permissionsService
                        .requestPermissions(this::exportToGallery,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE});
                break;
            case R.id.action_share:
                permissionsService
                        .requestPermissions(this::shareAttachment,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE});
                break;
        }

        // Every item counts as handled, including ids that match no case.
        return true;
    }

    @Override
    public void setupToolbar(Toolbar toolbar) {
        // The navigation button closes the whole hosting activity.
        toolbar.setNavigationOnClickListener(v -> ImageAttachmentViewFragment.this.getActivity().finish());
    }

    public final void exportToGallery(boolean granted) {
        // On denial a message is shown and no dialog opens.
        if (!granted) {
            ArchiverUtils.showMessage(getContext(), getView(), R.string.permission_denied_storage);
            return;
        }

        CsgDialogUtils.INSTANCE
            .getConfirmationDialogBuilderForRes(getActivity(), R.string.setting_share_attachment_gallery_title,
                R.string.setting_share_attachment_gallery_details,
                new ImageAttachmentActionListener(this)).show();
    }

    public final void shareAttachment(boolean granted) {
        if (!granted) {
            ArchiverUtils.showMessage(getContext(), getView(), R.string.permission_denied_storage);
            return;
        }

        CsgDialogUtils.INSTANCE
            .getConfirmationDialogBuilderForRes(getActivity(), R.string.setting_share_attachment_share_title,
                R.string.setting_share_attachment_share_details, new ImageAttachmentShareListener(this)).show();
    }

    public void exportAttachmentData() {
        presenter.exportToGallery();
    }

    public void shareAttachmentData() {
        presenter.shareAttachment();
    }

    /**
     * mimeType is passed to the chooser unchanged, and attachmentUri is attached as the shared
     * stream.
     */
    public void startShare(Uri attachmentUri, String mimeType) {
        Activity activity = getActivity();
        // Fails fast with NullPointerException when getActivity() gives no activity, before any resource
        // lookup.
        if (activity == null) {
            throw new NullPointerException();
        }

        // The suggested text is a format string filled with the application name.
        String subjectSuggestion =
                getResources().getString(R.string.attachment_share,
                        getString(R.string.app_name));

        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity)
            .setText(subjectSuggestion)
            .setType(mimeType)
            .setChooserTitle(getString(R.string.attachment_share_application_chooser))
            .setStream(attachmentUri);

        // Always opens the system chooser rather than a single fixed target.
        startActivity(builder.createChooserIntent());
    }

}
