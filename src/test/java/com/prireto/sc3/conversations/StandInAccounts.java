package com.prireto.sc3.conversations;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.prireto.sc3.profile.UserCryptoDetails;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.repository.ContactRepositoryImpl;
import com.prireto.sc3.utils.Utils;
import com.soltavia.csg4.services.attachment.AttachmentServiceImpl;
import com.soltavia.csg4.services.attachment.CsgAttachmentDataResult;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.database.DBManager;
import com.soltavia.csg4.storage.GlobalKey;
import com.soltavia.csg4.storage.GlobalStorage;
import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;


import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;


import org.robolectric.RuntimeEnvironment;

import stubs.server.CsgStandInServer;

/** Accounts on the stand-in server, made as the server's own clients make them, and waiting. */
public final class StandInAccounts {

    /** Signs an account up and in; gives its uid and device id. */
    public static String[] account(CsgStandInServer server, String email) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("email", email);
        request.addProperty("enc_password", "secret");
        request.addProperty("first_name", email.substring(0, email.indexOf('@')));
        call(server, "POST", "user/signup", request.toString());
        JsonObject signedIn = JsonParser.parseString(call(server, "POST", "user/signin", request.toString())).getAsJsonObject();
        return new String[]{signedIn.get("uid").getAsString(), signedIn.get("did").getAsString()};
    }

    /** The account's app on this device: its server, ids and database, as sign-in leaves them. */
    public static void signInApp(CsgStandInServer server, String email, String[] ids) {
        GlobalStorage.INSTANCE.setString(GlobalKey.API_URL, server.url());
        PrivateStorage.INSTANCE.putString(PrivateKey.USER_UID, ids[0]);
        PrivateStorage.INSTANCE.putString(PrivateKey.USER_DID, ids[1]);
        DBManager.INSTANCE.createDatabase(email, server.url(), ids[0]);
    }

    /** The other account's key pair (made now), and its contact in the app with the key as its key exchange brought it. */
    public static DbContact contactWithKeys(String[] account, String email, UserCryptoDetails keys) throws Exception {
        keys.loadCryptoDetails();
        ContactRepositoryImpl contacts = (ContactRepositoryImpl) CsgProvider.INSTANCE.getStorageAgent().getContactRepository();
        DbContact contact = contacts.createContact(account[0], email, null);
        contacts.updateContactKey(contact, "score", "1", new String(keys.publicKey).getBytes());
        return contact;
    }

    /** A message the other account sends (its body as that account's app made it); the server's guid. */
    public static String send(CsgStandInServer server, String[] from, String to, String mimeType, String body) throws Exception {
        JsonObject message = new JsonObject();
        message.addProperty("to", to);
        // The sender's outgoing id, as the app puts it in what it sends.
        message.addProperty("from", from[0]);
        message.addProperty("mime_type", mimeType);
        message.addProperty("body", body);
        message.add("core", JsonParser.parseString("[\"score\", \"1.0.0\"]"));
        message.addProperty("id", "1");
        message.addProperty("message_id", "1");
        JsonArray messages = new JsonArray();
        messages.add(message);
        JsonObject request = new JsonObject();
        request.addProperty("uid", from[0]);
        request.addProperty("did", from[1]);
        request.add("messages", messages);
        JsonObject response = JsonParser.parseString(call(server, "POST", "messaging/send", request.toString())).getAsJsonObject();
        return response.getAsJsonObject("result").getAsJsonObject("1").get("guid").getAsString();
    }

    /** What the account fetches, as its app fetches it (the server marks it delivered). */
    public static java.util.List<JsonObject> fetch(CsgStandInServer server, String[] account) throws Exception {
        java.util.List<JsonObject> messages = new java.util.ArrayList<>();
        JsonParser.parseString(call(server, "GET", "messaging/messages?uid=" + account[0] + "&did=" + account[1], null))
                .getAsJsonObject().getAsJsonArray("messages").forEach(message -> messages.add(message.getAsJsonObject()));
        return messages;
    }

    /** The account's app answers the key exchange it fetches with its keys, made now; the key it got. */
    public static byte[] answerKeyExchange(CsgStandInServer server, String[] account, UserCryptoDetails keys, String to) throws Exception {
        java.util.List<JsonObject> keyUp = new java.util.ArrayList<>();
        waitFor(() -> fetch(server, account).stream().filter(m -> m.get("mime_type").getAsString().equals("key/up")).peek(keyUp::add).count() > 0);
        keys.loadCryptoDetails();
        send(server, account, to, "key/down", new String(keys.publicKey));
        return keyUp.get(0).get("body").getAsString().getBytes();
    }

    /**
     * The other account's app sends the app's user its key (made now) and gets hers back, as her
     * app answers; hers. The screens started on the way are put behind.
     */
    public static byte[] exchangeKeys(CsgStandInServer server, String[] account, UserCryptoDetails keys, String to, android.app.Activity front) throws Exception {
        keys.loadCryptoDetails();
        send(server, account, to, "key/up", new String(keys.publicKey));
        java.util.List<JsonObject> keyDown = new java.util.ArrayList<>();
        waitFor(() -> fetch(server, account).stream().filter(m -> m.get("mime_type").getAsString().equals("key/down")).peek(keyDown::add).count() > 0);
        while (shadowOf(front).getNextStartedActivityForResult() != null) shadowOf(front).getNextStartedActivity();
        return keyDown.get(0).get("body").getAsString().getBytes();
    }

    /** The status the server keeps for the guid the sender's message got (S, D, R, X, ...). */
    public static String status(CsgStandInServer server, String[] sender, String guid) throws Exception {
        return JsonParser.parseString(call(server, "GET", "messaging/status-for-guid?uid=" + sender[0] + "&did=" + sender[1] + "&guid=" + guid, null))
                .getAsJsonObject().getAsJsonObject(guid).get("status").getAsString();
    }

    /** A 400x300 picture of noise, as a JPEG file. */
    public static File jpeg(String name) throws Exception {
        int[] noise = new Random(1).ints(400 * 300).map(colour -> colour | Color.BLACK).toArray();
        Bitmap bitmap = Bitmap.createBitmap(noise, 400, 300, Bitmap.Config.ARGB_8888);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A file put in or taken from the vault, as bytes. */
    public static byte[] vault(String method, String address, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static AttachmentServiceImpl attachments() {
        return (AttachmentServiceImpl) CsgProvider.INSTANCE.getAttachmentService();
    }

    /** The account's app encrypts the content and puts it in the vault: its address, token, size and key, as attachment metadata names them. */
    public static JsonObject upload(CsgStandInServer server, String[] account, byte[] content) throws Exception {
        CsgAttachmentDataResult encrypted = attachments().encrypt(new ByteArrayInputStream(content));
        JsonObject slotRequest = new JsonObject();
        slotRequest.addProperty("uid", account[0]);
        slotRequest.addProperty("did", account[1]);
        slotRequest.addProperty("ttl", 3600);
        JsonObject slot = JsonParser.parseString(call(server, "POST", "vault/slot", slotRequest.toString())).getAsJsonObject();
        vault("PUT", slot.get("uri").getAsString(), Files.readAllBytes(new File(encrypted.path).toPath()));
        JsonObject metadata = new JsonObject();
        metadata.add("uri", slot.get("uri"));
        metadata.add("token", slot.get("token"));
        metadata.addProperty("filesize", new File(encrypted.path).length());
        metadata.addProperty("b64key", Utils.base64Encode(encrypted.keyMaterial));
        return metadata;
    }

    /** What an account's app downloads from the vault and decrypts with the key it was given. */
    public static byte[] download(String address, String b64key) throws Exception {
        File download = File.createTempFile("vault", ".enc", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(download.toPath(), vault("GET", address, null));
        return attachments().decryptAttachment(download.getPath(), Utils.base64Decode(b64key));
    }

    public static String call(CsgStandInServer server, String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper (where Volley answers) until the condition holds, for up to 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
