/*
 * Shows the current user's or a group's profile picture and lets permitted users pick, take or
 * delete it. onCreate reads the optional "CONTACT_UID" argument and any saved camera file path,
 * then decides canEdit: no uid means the current user, a known group needs the current user to be
 * an admin member, and anything else is read-only. Menu creation hides edit actions when canEdit
 * is false and builds the presenter lazily. Picking or taking a photo needs a connection and a
 * permission; onActivityResult then chains the results by request code into crop and upload.
 */
package com.prireto.sc3.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import com.cellcrypt.voicecypherultra.R;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.connection.ConnectionControllerImpl;
import com.soltavia.csg4.services.contact.ContactServiceImpl;
import com.soltavia.csg4.services.contact.CsgContact;
import com.soltavia.csg4.services.contact.CsgContactService;
import com.soltavia.csg4.services.permission.CsgPermissionsService;
import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;
import com.soltavia.csg4.utils.CsgSystemUtils;
import com.github.chrisbanes.photoview.PhotoView;
import com.prireto.sc3.controller.UserDetailsController;
import com.prireto.sc3.groups.GroupDetailController;
import com.prireto.sc3.interfaces.AccountDetailsController;
import com.prireto.sc3.modules.group_profile.service.CsgGroupMemberDTO;
import com.prireto.sc3.modules.group_profile.service.CsgGroupService;
import com.prireto.sc3.modules.group_profile.service.CsgGroupServiceImpl;
import com.prireto.sc3.presenters.ProfilePicturePresenterImpl;
import com.prireto.sc3.utils.ArchiverUtils;
import com.prireto.sc3.views.Dialogs;
import com.prireto.sc3.views.ProfilePictureView;

import java.io.File;

public class ProfilePictureFragment extends BaseFragment implements ProfilePictureView {

    /**
     * Starts true and may only be lowered in onCreate, which runs before onCreateOptionsMenu reads
     * it.
     */
    public boolean canEdit = true;

    public PhotoView profilePictureView;

    public TextView profileInitialView;

    public String contactUid;

    public MenuItem deleteMenuItem;

    public ProfilePicturePresenterImpl presenter;

    /**
     * Holds the camera target path restored from saved state, for when the fragment is recreated
     * while the camera app is open.
     */
    private String capturedImagePath;

    public CsgPermissionsService permissionsService = CsgProvider.INSTANCE.getPermissionsService();

    @Override
    public String getTitle() {
        return getString(R.string.profile_picture_title);
    }

    /**
     * Lazy: only the first call builds the presenter. A null or blank uid gives the user
     * controller, otherwise the trimmed uid picks a group; for example " g1 " gives
     * GroupDetailController("g1"), while "   " gives UserDetailsController.
     */
    public ProfilePicturePresenterImpl getOrCreatePresenter() {
        if (this.presenter == null) {
            AccountDetailsController detailsController =
                    null == contactUid || contactUid.trim().isEmpty()
                            ? new UserDetailsController()
                            : new GroupDetailController(contactUid.trim());
            presenter = new ProfilePicturePresenterImpl(this, detailsController);
        }
        return presenter;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_profile_picture, viewGroup, false);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setHasOptionsMenu(true);
        // Restores the path saved by onSaveInstanceState, so a camera result that arrives after
        // recreation can still find its file.
        if (bundle != null) {
            capturedImagePath = bundle.getString("CAPTURED_IMAGE_PATH");
        }

        if (getArguments() != null) {
            contactUid = getArguments().getString("CONTACT_UID");
        }
        if (null == contactUid) {
            // Current User - can edit the profile picture
            return;
        }
        CsgContactService contactService = CsgProvider.INSTANCE.getContactService();
        // The lookup goes through the implementation class, so the contact service must be that
        // type.
        CsgContact csgContact = ((ContactServiceImpl) contactService).getContact(contactUid);
        // An unknown contact, or one that is not a group, makes the picture read-only.
        if (csgContact == null || !csgContact.isGroup()) {
            canEdit = false;
            return;
        }
        CsgGroupService csgGroupService = CsgProvider.INSTANCE.getGroupService();
        // Looks up the current user, by the USER_UID held in private storage, among the group's
        // members.
        CsgGroupMemberDTO csgGroupMember =
                ((CsgGroupServiceImpl) csgGroupService).getGroupMember(contactUid,
                        PrivateStorage.INSTANCE.getString(PrivateKey.USER_UID), true);
        // A user who is not a member, or who is a member but not an admin, cannot edit.
        canEdit = null != csgGroupMember && csgGroupMember.isAdmin();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter's current file wins over the restored path; otherwise the restored path is
        // saved again so it survives a second recreation.
        if (presenter != null && presenter.imageFile != null) {
            outState.putString("CAPTURED_IMAGE_PATH", presenter.imageFile.getAbsolutePath());
        } else if (capturedImagePath != null) {
            outState.putString("CAPTURED_IMAGE_PATH", capturedImagePath);
        }
    }

    @Override
    public boolean shouldShowToolbar() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        ButterKnife.bind(this, view);
    }

    @Override
    public void setupToolbar(Toolbar toolbar) {
        toolbar.setNavigationOnClickListener(v -> ProfilePictureFragment.this.getActivity().finish());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.actions_profile_picture_fragment, menu);
        // Kept in a field beyond this method, unlike the other two items.
        deleteMenuItem = menu.findItem(R.id.delete_item);
        MenuItem attachmentItem = menu.findItem(R.id.attachment_item);
        MenuItem takePhotoItem = menu.findItem(R.id.take_photo_item);

        // A read-only picture hides all three edit actions.
        if (!canEdit) {
            deleteMenuItem.setVisible(false);
            attachmentItem.setVisible(false);
            takePhotoItem.setVisible(false);
        }

        // Menu creation is also where the presenter is first built and the view first drawn.
        this.getOrCreatePresenter().refreshView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ConnectionControllerImpl connectionController =
                (ConnectionControllerImpl) CsgProvider.INSTANCE.getConnectionController();
        // Without a connection every item, even one that matches no case, is consumed with a
        // message.
        if (!connectionController.isConnected()) {
            ArchiverUtils.showMessage(getView(), R.string.no_network_connection);
            return true;
        }

        switch (item.getItemId()) {
            case R.id.attachment_item:
                //Start an intent to pick a photo from the photos folder
                permissionsService
                        .requestPermissions(this::pickFromStorage,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
                return true;
            case R.id.take_photo_item:
                //Start an intent to capture an image from camera
                permissionsService
                        .requestPermissions(this::takePhoto, new String[]{Manifest.permission.CAMERA});
                return true;
            case R.id.delete_item:
                Context context = getContext();
                // Runs only on OK: blanks every stored picture field, deletes the local picture
                // file if present, redraws, then reports the change through the contacts agent.
                Dialogs.ConfirmedClickListener listener = () -> {
                    ProfilePicturePresenterImpl presenter = getOrCreatePresenter();
                    File oldProfilePicture = ArchiverUtils.getProfilePictureFile();
                    presenter.accountDetailsController.clear();
                    presenter.accountDetailsController.setUri("");
                    presenter.accountDetailsController.setKeyMaterial("");
                    presenter.accountDetailsController.setAuthorization("");
                    presenter.accountDetailsController.setMimeType("");
                    presenter.accountDetailsController.setPath("");
                    if (oldProfilePicture.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        oldProfilePicture.delete();
                    }
                    presenter.refreshView();
                    String groupUid = presenter.groupId;
                    // A null or empty group uid publishes the user's own picture instead: the
                    // upload's completions with no picture.
                    if (groupUid != null && !groupUid.isEmpty()) {
                        presenter.contactsAgent.onSuccess("", "", new byte[0], presenter.groupId);
                    } else {
                        presenter.contactsAgent.onError("", "");
                    }
                };
                String title = context.getString(R.string.profile_picture_delete_dialog_title);
                String message = context.getString(R.string.profile_picture_delete_dialog_description);
                // Cancel, or dismissing with back, leaves the picture unchanged.
                new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(true)
                        .setPositiveButton(R.string.dialog_message_ok, (dialog, which) -> listener.onConfirmed())
                        .setNegativeButton(R.string.dialog_message_cancel, null).create().show();
                return true;
        }
        // Unmatched items return false so other handlers can still take them.
        return false;
    }

    public final void takePhoto(boolean granted) {

        // A disabled camera returns silently, before the permission result is even looked at.
        if (!CsgSystemUtils.INSTANCE.getFeatureSettings().isCameraEnabled()) {
            return;
        }

        if (!granted) {
            ArchiverUtils.showMessage(getContext(), getView(), R.string.permission_denied_camera);
            return;
        }

        ProfilePicturePresenterImpl presenter = getOrCreatePresenter();
        // Stored on the presenter so that request code 800 in onActivityResult and
        // onSaveInstanceState can both find the capture file.
        presenter.imageFile = presenter.imageOperations.createAttachmentFile();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // "output" is the extra key for MediaStore.EXTRA_OUTPUT, telling the camera to write the
        // full image to this URI.
        intent.putExtra("output", ArchiverUtils.getUriForFile(presenter.imageFile));
        // The camera app is about to take the foreground
        CsgProvider.INSTANCE.getPinLockManager().setSuppressNextLock(true);
        // Request code 800 is matched by the capture case in onActivityResult.
        presenter.fragment.startActivityForResult(intent, 800);
    }

    public final void pickFromStorage(boolean granted) {
        if (!granted) {
            ArchiverUtils.showMessage(getContext(), getView(), R.string.permission_denied_storage);
            return;
        }

        getOrCreatePresenter().pickImage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Profile picture successfully selected from gallery or camera
        if (resultCode == Activity.RESULT_OK) {
            // Request code 810 crops the URI returned in data, 6709 uploads the cropped result,
            // and 800 crops the camera file.
            switch (requestCode) {
                case 810:
                    //Start an intent to crop the selected image
                    getOrCreatePresenter().startCrop(data.getData());
                    break;
                case 6709:
                    // Crop finished
                    getOrCreatePresenter().uploadSafely();
                    break;
                case 800:
                    //Start an intent to crop the captured image
                    ProfilePicturePresenterImpl presenter = getOrCreatePresenter();
                    // After recreation the presenter is new and has no file, so the path restored
                    // from saved state is used instead.
                    if (presenter.imageFile == null && capturedImagePath != null) {
                        presenter.imageFile = new File(capturedImagePath);
                    }
                    presenter.startCrop(Uri.fromFile(presenter.imageFile));
                    break;
            }
        } else {
            // Finishes the hosting activity
            ProfilePictureFragment.this.getActivity().finish();
        }
    }
}
