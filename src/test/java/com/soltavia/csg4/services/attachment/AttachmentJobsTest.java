/*
 * Runs attachment flows end to end under AppProcessRunner. Ann's account goes through sign-up and
 * sign-in in the app and adds Bob, while Bob's side is played directly against the server through
 * StandInAccounts with his own UserCryptoDetails. Messages from Bob are signed and encrypted with
 * the app's crypto core, using his private key and annKey from the key exchange. What the app
 * sends him is fetched from the server and decrypted with the same pair of keys. The tests act on
 * the conversation, viewer, gallery and settings screens, and check results in the attachment
 * table, PrivateStorage and the server. Each test gets a new server; afterwards the server stops,
 * the database closes and Koin stops.
 */
package com.soltavia.csg4.services.attachment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cellcrypt.voicecypherultra.R;
import com.prireto.sc3.activities.AttachmentViewActivity;
import com.prireto.sc3.activities.VideoPlayerActivity;
import com.prireto.sc3.conversations.StandInAccounts;
import com.prireto.sc3.crypto.sCore;
import com.prireto.sc3.fragments.ImageAttachmentViewFragment;
import com.prireto.sc3.profile.ProfileCard;
import com.prireto.sc3.profile.UserCryptoDetails;
import com.prireto.sc3.storage.dao.DbAttachment;
import com.prireto.sc3.storage.dao.DbAttachmentStatus;
import com.prireto.sc3.storage.dao.DbMessageStatus;
import com.prireto.sc3.utils.Utils;
import com.prireto.sc3.webservices.NetworkFunctions;
import com.soltavia.csg4.AppProcessRunner;
import com.soltavia.csg4.AppUser;
import com.soltavia.csg4.modules.media_gallery.CsgMediaGalleryActivity;
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity;
import com.soltavia.csg4.modules.messaging.CsgMessagingActivityTest;
import com.soltavia.csg4.modules.messaging.holder.CsgAudioViewHolder;
import com.soltavia.csg4.modules.messaging.holder.CsgGenericFileViewHolder;
import com.soltavia.csg4.modules.messaging.holder.CsgImageViewHolder;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.crypto.CryptoServiceImpl;
import com.soltavia.csg4.services.database.DBManager;
import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.ContextFunctionsKt;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import stubs.media.CsgStandInMediaStore;
import stubs.server.CsgStandInServer;

/** Attachments between two accounts on the stand-in server, through its vault: the app is Ann's, Bob is her contact. */
@RunWith(AppProcessRunner.class)
public class AttachmentJobsTest {
    private CsgStandInServer server;
    private String[] bob;
    private final UserCryptoDetails bobKeys = new UserCryptoDetails();
    private byte[] annKey;
    private CsgMessagingActivity conversation;

    /** On a phone with a camera, Ann signs up and in through the screens and adds Bob; his app sends her his key and gets hers back. */
    @Before
    public void signedIn() throws Exception {
        // Registers camera 0 with ShadowCamera, so the phone reports a camera for the camera
        // choice.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        server = CsgStandInServer.start(0);
        // bob holds what account returns for his account. Its first two entries are the uid and
        // did that sentToBob puts in its query.
        bob = StandInAccounts.account(server, "bob@example.org");
        AppUser.signUp(server.url(), "Ann", "Lee", "ann@example.org", "Secret-Pass42");
        // addContact, run on the home screen returned by signIn, gives the conversation with Bob,
        // which the tests act on.
        conversation = (CsgMessagingActivity) AppUser.addContact(AppUser.signIn(server.url(), "ann@example.org", "Secret-Pass42"), "bob@example.org");
        // exchangeKeys returns the key Bob's side received from Ann's app. It is kept in annKey
        // for encrypting to her and verifying what she sends.
        annKey = StandInAccounts.exchangeKeys(server, bob, bobKeys, "ann@example.org", conversation);
    }

    @After
    public void tearDown() {
        // The server stops first, then the database is closed and Koin is stopped.
        server.stop();
        DBManager.INSTANCE.close();
        ContextFunctionsKt.stopKoin();
    }

    private static List<DbAttachment> attachments() {
        // Rows of the attachment table, read through the storage agent's attachmentDao.
        return CsgProvider.INSTANCE.getStorageAgent().attachmentDao.queryRaw("");
    }

    private static AttachmentServiceImpl service() {
        // Cast to the implementation to reach decryptAttachment. Another binding would fail here
        // with a ClassCastException.
        return (AttachmentServiceImpl) CsgProvider.INSTANCE.getAttachmentService();
    }

    private static sCore core() {
        // The crypto service is cast twice to reach its core, whose signAndEncrypt and
        // decryptAndVerify stand in for Bob's app.
        return (sCore) ((CryptoServiceImpl) CsgProvider.INSTANCE.getCryptoService()).getCryptoCore();
    }

    /** A message from Bob's app to Ann, signed and encrypted as his app does. */
    private void bobSends(String mimeType, String body) throws Exception {
        // The body is signed with Bob's private key and encrypted to annKey. The resulting bytes
        // are sent as a string under the given mime type.
        StandInAccounts.send(server, bob, "ann@example.org", mimeType, new String(core().signAndEncrypt(body, bobKeys.privateKey, annKey).data));
    }

    private void bobSendsAttachment(String filename, String type, byte[] content) throws Exception {
        // upload returns the vault's metadata for the content, including the uri and b64key that
        // are read back later. The type and filename are added before it is sent as
        // attachment/metadata.
        JsonObject metadata = StandInAccounts.upload(server, bob, content);
        metadata.addProperty("type", type);
        metadata.addProperty("filename", filename);
        bobSends("attachment/metadata", metadata.toString());
    }

    /** What Ann's app sent Bob, each body decrypted with his key. */
    private List<JsonObject> sentToBob() throws Exception {
        // Fetches Bob's messages with his uid and did, and replaces each body string, in place,
        // with the parsed JSON of its decrypted text. Callers can then read body as an object.
        JsonArray fetched = JsonParser.parseString(StandInAccounts.call(server, "GET",
                "messaging/messages?uid=" + bob[0] + "&did=" + bob[1], null)).getAsJsonObject().getAsJsonArray("messages");
        List<JsonObject> messages = new ArrayList<>();
        for (int i = 0; i < fetched.size(); i++) {
            JsonObject message = fetched.get(i).getAsJsonObject();
            message.add("body", JsonParser.parseString(new String(core().decryptAndVerify(message.get("body").getAsString(),
                    annKey, bobKeys.privateKey).data, StandardCharsets.UTF_8)));
            messages.add(message);
        }
        return messages;
    }

    /** Settings, Preferences: the given downloads set to Never; then Bob's conversation opened again from Contacts. */
    private void neverDownloadByThemselves(String... downloads) {
        AppUser.back(conversation);
        // Back from the conversation, home is the screen in front, and settings is opened from its
        // toolbar menu.
        Activity home = AppUser.front();
        ((Toolbar) home.findViewById(R.id.csg_basic_toolbar)).getMenu().performIdentifierAction(R.id.settings, 0);
        Activity settings = AppUser.next(home);
        AppUser.tapRow(settings, "Preferences");
        Activity preferences = AppUser.next(settings);
        for (String download : downloads) {
            AppUser.tapRow(preferences, download);
            // Picks the third item of the choice dialog. After idling, view checks that the row
            // now reads the download followed by a new line and Never.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
            shadowOf(Looper.getMainLooper()).idle();
            AppUser.view(preferences, download + "\nNever");
        }
        AppUser.back(preferences);
        AppUser.back(settings);
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1, false);
        AppUser.tap(AppUser.within(AppUser.waitFor(() -> AppUser.find(home.findViewById(R.id.csg_contacts), "bob")), R.id.contact_layout));
        conversation = (CsgMessagingActivity) AppUser.next(home);
    }

    /** The attach button opens the selector, whose choice asks for its permission and starts its picker. */
    private static void choose(CsgMessagingActivity activity, int choice) {
        activity.findViewById(R.id.attach_button).performClick();
        // Idling lets the selector appear, and its choice must be shown before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(choice).isShown());
        activity.findViewById(choice).performClick();
    }

    /** The image quality dialog, once shown. */
    private static AlertDialog qualityDialog() throws Exception {
        // Waits until the latest dialog contains file_size, so an earlier dialog is not taken for
        // the quality one.
        StandInAccounts.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.file_size) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The picker the choice started; the system hands its answer back to the screen. */
    private static void picker(CsgMessagingActivity activity, int requestCode, Intent answer) throws Exception {
        // The intent the screen started for a result must carry the expected request code. Its
        // result is handed back as RESULT_OK with the answer.
        ShadowActivity.IntentForResult picker = AppUser.startedForResult(activity);
        assertEquals(requestCode, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, answer);
    }

    /** The quality dialog shows the gallery picture's size, smaller at Low, which sends it at half its sides; a picked file goes as it is. */
    @Test
    public void galleryImageAtLowQualityAndAFileAreUploadedAndAnnounced() throws Exception {
        // With storage already allowed, the gallery choice goes straight to its picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A small text file in the cache directory is what the files picker later hands back.
        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "minutes".getBytes(StandardCharsets.UTF_8));

        choose(conversation, R.id.gallery);
        // The gallery picker answers with a file uri to a JPEG made by jpeg.
        picker(conversation, 810, new Intent().setData(Uri.fromFile(StandInAccounts.jpeg("photo.jpg"))));
        AlertDialog dialog = qualityDialog();
        TextView size = dialog.findViewById(R.id.file_size);
        StandInAccounts.waitFor(() -> size.getText().length() > 0);
        // Every non-digit is dropped before parsing, so a label with separators or a unit still
        // reads as a number; for example, "1,234" becomes 1234.
        int full = Integer.parseInt(size.getText().toString().replaceAll("\\D", ""));
        dialog.findViewById(R.id.quality_low).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int low = Integer.parseInt(size.getText().toString().replaceAll("\\D", ""));
        // Halving both sides leaves about a quarter of the pixels, so at Low the size must drop
        // below half of the full size, which must exceed 100.
        assertTrue(full > 100 && low > 0 && low < full / 2);
        // Answering through the negative button with Low selected lets the image go ahead, as the
        // 200-pixel width received below shows.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        choose(conversation, R.id.files);
        picker(conversation, 870, new Intent().setData(Uri.fromFile(notes)));
        // Waits until there are two attachment rows and both have reached SENT.
        StandInAccounts.waitFor(() -> attachments().size() == 2
                && attachments().stream().allMatch(a -> a.getStatus() == DbMessageStatus.SENT));

        List<JsonObject> sent = sentToBob();
        assertEquals(2, sent.size());
        int images = 0;
        // Each message must be attachment metadata. Its file is downloaded and decrypted with
        // b64key; the text file must match byte for byte, and the other must decode as a bitmap
        // 200 pixels wide.
        for (int i = 0; i < 2; i++) {
            assertEquals("attachment/metadata", sent.get(i).get("mime_type").getAsString());
            JsonObject metadata = sent.get(i).getAsJsonObject("body");
            byte[] plain = StandInAccounts.download(metadata.get("uri").getAsString(), metadata.get("b64key").getAsString());
            if ("notes.txt".equals(metadata.get("filename").getAsString())) {
                assertArrayEquals("minutes".getBytes(StandardCharsets.UTF_8), plain);
            } else {
                Bitmap received = BitmapFactory.decodeByteArray(plain, 0, plain.length);
                assertEquals(200, received.getWidth());
                images++;
            }
        }
        // Exactly one of the two was the image.
        assertEquals(1, images);
    }

    /** The camera's picture, written where the app asked, is sent once the quality dialog is answered. */
    @Test
    public void cameraPictureIsUploadedAndAnnounced() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        choose(conversation, R.id.camera);
        // The camera choice must start an image capture for a result.
        ShadowActivity.IntentForResult capture = AppUser.startedForResult(conversation);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // the camera app writes the picture where the app asked, through the content uri it was handed
        // (another app can't be handed a file:// uri)
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri must use the content scheme.
        assertEquals("content", output.getScheme());
        // The JPEG is written through the content resolver to that uri, as the camera app would.
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(StandInAccounts.jpeg("taken.jpg").toPath()));
        }
        // The result carries no data, since the picture is already at the output uri.
        shadowOf(conversation).receiveResult(capture.intent, Activity.RESULT_OK, null);
        qualityDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A single attachment row that has reached SENT, announced to Bob as attachment metadata.
        StandInAccounts.waitFor(() -> attachments().size() == 1 && attachments().get(0).getStatus() == DbMessageStatus.SENT);
        assertEquals("attachment/metadata", sentToBob().get(0).get("mime_type").getAsString());
    }

    /** The user refuses the storage permission the gallery asks for: the screen says so. */
    @Test
    public void refusedStoragePermissionIsShown() throws Exception {
        choose(conversation, R.id.gallery);
        // The gallery's storage request is refused, so no picker starts. The snackbar text must
        // equal permission_denied_storage.
        AppUser.answerPermission(conversation, Manifest.permission.READ_EXTERNAL_STORAGE, false);
        StandInAccounts.waitFor(() -> conversation.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals(conversation.getString(R.string.permission_denied_storage),
                ((TextView) conversation.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
    }

    /**
     * Bob's image and video: a tap on each row downloads it, and the row shows the download done
     * even when it ends while the screen is busy; the next tap opens the image in the viewer and
     * the video in the player, from which the image is shared twice and saved to the gallery. His
     * voice note, downloaded as it comes, plays from its row.
     */
    @Test
    public void receivedImageVideoAndVoiceNoteOpenAndPlayFromTheirRows() throws Exception {
        // Images and videos are set not to download by themselves, so their rows wait for a tap,
        // while the voice note downloads as it arrives.
        neverDownloadByThemselves("Download images", "Download videos");
        bobSendsAttachment("sent.jpg", "image/jpeg", Files.readAllBytes(StandInAccounts.jpeg("sent.jpg").toPath()));
        bobSendsAttachment("clip.mp4", "video/mp4", "frames".getBytes(StandardCharsets.UTF_8));
        bobSendsAttachment("1_vn.m4a", "audio/mp4", "voice".getBytes(StandardCharsets.UTF_8));
        // Waits for two image rows, one each for the image and the video, and an audio row whose
        // play button is shown.
        StandInAccounts.waitFor(() -> CsgMessagingActivityTest.rows(conversation, CsgImageViewHolder.class).size() == 2
                && CsgMessagingActivityTest.rows(conversation, CsgAudioViewHolder.class).stream().anyMatch(row -> row.getAudioPlay().isShown()));
        // Every media source reports 1500 ms with no preparation delay, so playback can start and
        // be seen playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        CsgMessagingActivityTest.rows(conversation, CsgAudioViewHolder.class).get(0).getAudioPlay().performClick();
        StandInAccounts.waitFor(() -> CsgMessagingActivityTest.playing(CsgMessagingActivityTest.rows(conversation, CsgAudioViewHolder.class).get(0).getAudioPlay()));

        // The first tap on each row starts its download.
        for (CsgImageViewHolder row : CsgMessagingActivityTest.rows(conversation, CsgImageViewHolder.class)) row.getLayoutHolder().performClick();
        // The loop sleeps in 20 ms steps, up to 1000 times, about 20 seconds. It does not run the
        // main looper itself, so the downloads can end while the screen is busy, and the rows must
        // still show them done afterwards.
        for (int i = 0; i < 1000 && !attachments().stream().allMatch(a -> a.getAttachmentStatus() == DbAttachmentStatus.DOWNLOADED); i++) Thread.sleep(20);
        StandInAccounts.waitFor(() -> CsgMessagingActivityTest.rows(conversation, CsgImageViewHolder.class).stream()
                .noneMatch(row -> row.getDownloadIcon().isShown()));
        List<Intent> opened = new ArrayList<>();
        for (CsgImageViewHolder row : CsgMessagingActivityTest.rows(conversation, CsgImageViewHolder.class)) {
            row.getLayoutHolder().performClick();
            // peek waits for an intent without taking it, and get then takes exactly one per row.
            StandInAccounts.waitFor(() -> shadowOf(conversation).peekNextStartedActivity() != null);
            opened.add(shadowOf(conversation).getNextStartedActivity());
        }
        Intent video = opened.stream().filter(o -> o.getComponent().getClassName().equals(VideoPlayerActivity.class.getName())).findFirst().get();
        // The player's intent points at a file holding the video's decrypted bytes.
        assertArrayEquals("frames".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(Paths.get(video.getData().getPath())));
        Intent image = opened.stream().filter(o -> o.getComponent().getClassName().equals(AttachmentViewActivity.class.getName())).findFirst().get();
        AttachmentViewActivity viewer = (AttachmentViewActivity) AppUser.open(image);
        ImageAttachmentViewFragment fragment = (ImageAttachmentViewFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The viewer's fragment must load the image into its view.
        StandInAccounts.waitFor(() -> fragment.imageView.getDrawable() != null);

        // the viewer's menu, storage allowed: each Share opens the chooser, then Save to the gallery saves it
        Robolectric.setupContentProvider(CsgStandInMediaStore.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Menu menu = ((Toolbar) viewer.findViewById(R.id.action_bar_toolbar)).getMenu();
        // Each Share is confirmed through its dialog's positive button and must start a chooser,
        // so the second share works as well as the first.
        for (int share = 0; share < 2; share++) {
            menu.performIdentifierAction(R.id.action_share, 0);
            AppUser.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals(Intent.ACTION_CHOOSER, AppUser.waitFor(() -> shadowOf(viewer).getNextStartedActivity()).getAction());
        }
        // Save to the gallery, once confirmed, must show the exported_to_gallery toast.
        menu.performIdentifierAction(R.id.action_export_to_gallery, 0);
        AppUser.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(viewer.getString(R.string.exported_to_gallery), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Bob's image and file reach Ann's app: both are downloaded, the image opens in the viewer, and
     * the gallery screen lists them in their tabs and deletes the selected file.
     */
    @Test
    public void receivedImageAndFileAreDownloadedShownAndListedInTheGalleryWhichDeletesOne() throws Exception {
        // Images and files are set to Never, so both wait for a tap.
        neverDownloadByThemselves("Download images", "Download files");
        bobSendsAttachment("sent.jpg", "image/jpeg", Files.readAllBytes(StandInAccounts.jpeg("sent.jpg").toPath()));
        bobSendsAttachment("notes.txt", "text/plain", "minutes".getBytes(StandardCharsets.UTF_8));

        // a tap on each row downloads it
        StandInAccounts.waitFor(() -> CsgMessagingActivityTest.rows(conversation, CsgImageViewHolder.class).size() == 1
                && CsgMessagingActivityTest.rows(conversation, CsgGenericFileViewHolder.class).size() == 1);
        // One tap on each row downloads it, and the attachment table must show every row as
        // DOWNLOADED.
        AppUser.tap(CsgMessagingActivityTest.rows(conversation, CsgImageViewHolder.class).get(0).getLayoutHolder());
        AppUser.tap(CsgMessagingActivityTest.rows(conversation, CsgGenericFileViewHolder.class).get(0).getLayoutHolder());
        StandInAccounts.waitFor(() -> attachments().stream().allMatch(a -> a.getAttachmentStatus() == DbAttachmentStatus.DOWNLOADED));
        DbAttachment file = attachments().stream().filter(a -> a.filename.equals("notes.txt")).findFirst().get();
        // The stored file decrypts with its base64-decoded key material back to the text Bob sent.
        assertArrayEquals("minutes".getBytes(StandardCharsets.UTF_8), service().decryptAttachment(file.path, Utils.base64Decode(file.keyMaterial)));

        // the next tap on the file offers the apps that view it, each handed a content uri it may read
        ComponentName notesApp = new ComponentName("org.example.notes", "org.example.notes.ViewActivity");
        IntentFilter views = new IntentFilter(Intent.ACTION_VIEW);
        views.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(notesApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(notesApp, views);
        // The file row's download icon must be gone before the next tap opens the file.
        StandInAccounts.waitFor(() -> !CsgMessagingActivityTest.rows(conversation, CsgGenericFileViewHolder.class).get(0).getDownloadIcon().isShown());
        AppUser.tap(CsgMessagingActivityTest.rows(conversation, CsgGenericFileViewHolder.class).get(0).getLayoutHolder());
        Intent chooser = AppUser.waitFor(() -> shadowOf(conversation).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The intent inside the chooser names the registered app directly.
        Intent chosen = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(notesApp, chosen.getComponent());
        // It carries the read grant, and its content uri yields the decrypted text.
        assertTrue((chosen.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(chosen.getData())) {
            assertArrayEquals("minutes".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }

        // the next tap opens the image in the viewer
        StandInAccounts.waitFor(() -> !CsgMessagingActivityTest.rows(conversation, CsgImageViewHolder.class).get(0).getDownloadIcon().isShown());
        // Once the image row's download icon is gone, the next tap starts the viewer, opened here
        // from the started intent.
        AppUser.tap(CsgMessagingActivityTest.rows(conversation, CsgImageViewHolder.class).get(0).getLayoutHolder());
        AttachmentViewActivity viewer = (AttachmentViewActivity) AppUser.open(AppUser.started(conversation));
        ImageAttachmentViewFragment fragment = (ImageAttachmentViewFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.fragment);
        StandInAccounts.waitFor(() -> fragment.imageView.getDrawable() != null);
        AppUser.back(viewer);

        // Bob's profile, from the conversation's name; its media opens the gallery
        AppUser.tap(conversation.findViewById(R.id.name_layout));
        Activity profile = AppUser.next(conversation);
        AppUser.tap(profile.findViewById(R.id.csg_media_title));
        CsgMediaGalleryActivity gallery = (CsgMediaGalleryActivity) AppUser.next(profile);
        RecyclerView media = gallery.mediaFragment.requireView().findViewById(R.id.csg_media_list);
        RecyclerView docs = gallery.docsFragment.requireView().findViewById(R.id.csg_docs_list);
        RecyclerView audio = gallery.audioFragment.requireView().findViewById(R.id.csg_audio_list);
        // The gallery has one image under media, one document and no audio.
        assertEquals(1, media.getAdapter().getItemCount());
        assertEquals(1, docs.getAdapter().getItemCount());
        assertEquals(0, audio.getAdapter().getItemCount());

        // A long press selects the document, and the toolbar's delete removes it once the looper
        // is idled.
        docs.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ((Toolbar) gallery.findViewById(R.id.csg_basic_toolbar)).getMenu().performIdentifierAction(R.id.delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the document is gone: the image stays listed, a single row named sent.jpg remains
        // in the table, and the decrypted-path file no longer exists on disk.
        assertEquals(0, docs.getAdapter().getItemCount());
        assertEquals(1, media.getAdapter().getItemCount());
        assertEquals(1, attachments().size());
        assertEquals("sent.jpg", attachments().get(0).filename);
        assertFalse(new File(file.path).exists());
    }

    /** Ann picks a picture for her profile: it is encrypted, kept as hers, uploaded to the vault and sent to her contacts. */
    @Test
    public void pickedProfilePictureIsUploadedToTheVaultAndSentToContacts() throws Exception {
        // Home, Settings, her picture
        AppUser.back(conversation);
        // From home, the toolbar menu opens settings, and the profile row leads to the screen
        // where the picture is picked.
        Activity home = AppUser.front();
        ((Toolbar) home.findViewById(R.id.csg_basic_toolbar)).getMenu().performIdentifierAction(R.id.settings, 0);
        Activity settings = AppUser.next(home);
        AppUser.tap(settings.findViewById(R.id.csg_settings_profile_layout));
        AppUser.pickPicture(AppUser.next(settings), StandInAccounts.jpeg("me.jpg"));
        // Waits until USER_AVATAR_URI holds the vault uri.
        StandInAccounts.waitFor(() -> !PrivateStorage.INSTANCE.getString(PrivateKey.USER_AVATAR_URI).isEmpty());

        // The stored file's bytes must equal what the vault serves at that uri. Decrypting the
        // file with the stored key material must yield an image.
        byte[] stored = Files.readAllBytes(new File(PrivateStorage.INSTANCE.getString(PrivateKey.USER_AVATAR_PATH)).toPath());
        assertArrayEquals(stored, StandInAccounts.vault("GET", PrivateStorage.INSTANCE.getString(PrivateKey.USER_AVATAR_URI), null));
        byte[] plain = service().decryptAttachment(PrivateStorage.INSTANCE.getString(PrivateKey.USER_AVATAR_PATH),
                Utils.base64Decode(PrivateStorage.INSTANCE.getString(PrivateKey.USER_AVATAR_KEY_MATERIAL)));
        assertNotNull(BitmapFactory.decodeByteArray(plain, 0, plain.length));

        List<JsonObject> sent = new ArrayList<>();
        // addAll returns true only when messages were added, so waiting lasts until Bob has
        // received something.
        StandInAccounts.waitFor(() -> sent.addAll(sentToBob()));
        // The first message must be a contact response whose uri and key_material equal the stored
        // avatar values.
        assertEquals("text/contact-response", sent.get(0).get("mime_type").getAsString());
        JsonObject card = sent.get(0).getAsJsonObject("body");
        assertEquals(PrivateStorage.INSTANCE.getString(PrivateKey.USER_AVATAR_URI), card.get("uri").getAsString());
        assertEquals(PrivateStorage.INSTANCE.getString(PrivateKey.USER_AVATAR_KEY_MATERIAL), card.get("key_material").getAsString());
    }

    /** Bob sets a new profile picture: Ann's app takes it from his profile card, downloads it and shows it on his contact. */
    @Test
    public void aContactsNewProfilePictureIsDownloadedAndShownOnTheContact() throws Exception {
        // Bob uploads a picture, and its uri, token and b64key go into his profile card with the
        // image/jpeg type.
        JsonObject picture = StandInAccounts.upload(server, bob, Files.readAllBytes(StandInAccounts.jpeg("bob.jpg").toPath()));
        ProfileCard card = new ProfileCard("Bob", "Stone", picture.get("uri").getAsString(), picture.get("token").getAsString(),
                picture.get("b64key").getAsString(), "image/jpeg", null, null);
        // The card is serialized with the app's own NetworkFunctions.gson and sent as a contact
        // response.
        bobSends("text/contact-response", NetworkFunctions.gson.toJson(card));

        // Waits until the contact service has a profile picture uri for Bob's uid.
        StandInAccounts.waitFor(() -> CsgProvider.INSTANCE.getContactService().getContact(bob[0]).getProfilePictureUri() != null);

        AppUser.tap(conversation.findViewById(R.id.name_layout));
        Activity profile = AppUser.next(conversation);
        // The profile waits until profile_card_picture_text is INVISIBLE, and the picture view
        // must then hold a BitmapDrawable.
        StandInAccounts.waitFor(() -> profile.findViewById(R.id.profile_card_picture_text).getVisibility() == View.INVISIBLE);
        assertTrue(((ImageView) profile.findViewById(R.id.profile_card_picture)).getDrawable() instanceof BitmapDrawable);
    }
}
