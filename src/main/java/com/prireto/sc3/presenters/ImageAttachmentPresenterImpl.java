/*
 * Exports the attachment shown by an ImageAttachmentViewFragment, either for exportToGallery,
 * which only toasts progress and success, or for sharing, which hands the exported Uri to the
 * fragment. Both paths go through exportAttachment and handle a failure the same way: log it, hide
 * the fragment's progress bar and show a message on the root view when one exists.
 */
package com.prireto.sc3.presenters;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.cellcrypt.voicecypherultra.R;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.attachment.AttachmentServiceImpl;
import com.soltavia.csg4.services.attachment.CsgAttachment;
import com.soltavia.csg4.services.attachment.CsgAttachmentExportCommand;
import com.soltavia.csg4.services.attachment.CsgAttachmentService;
import com.prireto.sc3.fragments.ImageAttachmentViewFragment;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.storage.dao.DbAttachment;
import com.prireto.sc3.utils.ArchiverUtils;

public class ImageAttachmentPresenterImpl {

    public final DbAttachment attachment;
    public final ImageAttachmentViewFragment view;
    public final Context context;

    public ImageAttachmentPresenterImpl(DbAttachment attachment,
                                        ImageAttachmentViewFragment view, Context context) {
        this.attachment = attachment;
        this.view = view;
        this.context = context;
    }

    /**
     * Converts the stored DbAttachment to a CsgAttachment through the attachment service and runs
     * a new export command on it; any exception reaches the caller, which is why both callers wrap
     * the call in try/catch.
     */
    public final Uri exportAttachment() throws Exception {
        CsgAttachmentService attachmentService = CsgProvider.INSTANCE.getAttachmentService();
        CsgAttachment csgAttachment = ((AttachmentServiceImpl) attachmentService).toCsgAttachment(attachment);
        CsgAttachmentExportCommand exportCommand = new CsgAttachmentExportCommand();

        Uri exportUri = exportCommand.export(csgAttachment);
        return exportUri;
    }

    public void exportToGallery() {
        try {
            // The in-progress toast shows before the export, and the success toast only when
            // exportAttachment returned without throwing; the returned Uri is not kept.
            Toast.makeText(context, R.string.attachment_exporting, Toast.LENGTH_SHORT).show();

            exportAttachment();
            Toast.makeText(context, R.string.exported_to_gallery, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Logger.logMessageWithException(ImageAttachmentPresenterImpl.class.getSimpleName(),
                    "Failed to export", e);
            String message = context.getString(R.string.attachment_image_export_failed);
            view.progressBar.setVisibility(View.INVISIBLE);
            View rootView = view.getView();
            // The view may be null. The failure message is then only logged, not shown.
            if (rootView != null) {
                ArchiverUtils.showMessage(rootView, message);
            }
        }
    }

    public void shareAttachment() {
        try {
            // The share starts only after a successful export, with the exported Uri and the
            // attachment's stored MIME type.
            Uri exportUri = exportAttachment();

            view.startShare(exportUri,  attachment.mimeType);
        } catch (Exception e) {
            Logger.logMessageWithException(ImageAttachmentPresenterImpl.class.getSimpleName(),
                    "Failed to export", e);
            String message = context.getString(R.string.attachment_image_export_failed);
            view.progressBar.setVisibility(View.INVISIBLE);
            View rootView = view.getView();
            if (rootView != null) {
                ArchiverUtils.showMessage(rootView, message);
            }
        }
    }
}
