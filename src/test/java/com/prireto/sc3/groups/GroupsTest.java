package com.prireto.sc3.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cellcrypt.voicecypherultra.R;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prireto.sc3.activities.CreateGroupActivity;
import com.prireto.sc3.conversations.StandInAccounts;
import com.prireto.sc3.fragments.CreateGroupFragment;
import com.prireto.sc3.groups.cci.requests.AddGroupCciRequest;
import com.prireto.sc3.groups.cci.requests.ChangeGroupNameCciRequest;
import com.prireto.sc3.groups.cci.requests.CciRequestFactory;
import com.prireto.sc3.groups.cci.requests.EditMembersCciRequest;
import com.prireto.sc3.groups.cci.requests.GroupMember;
import com.prireto.sc3.groups.cci.requests.UpdateGroupPictureCciRequest;
import com.prireto.sc3.modules.group_profile.service.CsgGroupMemberDTO;
import com.prireto.sc3.profile.UserCryptoDetails;
import com.prireto.sc3.storage.repository.ContactRepositoryImpl;
import com.prireto.sc3.webservices.NetworkFunctions;
import com.soltavia.csg4.AppProcessRunner;
import com.soltavia.csg4.AppUser;
import com.soltavia.csg4.modules.group_profile.CsgGroupProfileActivity;
import com.soltavia.csg4.modules.group_profile.member_list.CsgGroupMemberAdapter;
import com.soltavia.csg4.modules.messaging.CsgMessagingActivityTest;
import com.soltavia.csg4.modules.messaging.holder.CsgNotificationMessageHolder;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.database.DBManager;
import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.ContextFunctionsKt;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubs.server.CsgStandInCrypto;
import stubs.server.CsgStandInServer;

/** Ann's app, signed up and in from its start, makes a group with Bob and Carl through the stand-in server's group gateway, and changes it. */
@RunWith(AppProcessRunner.class)
public class GroupsTest {
    private CsgStandInServer server;
    private String[] bob, carl;
    private Activity home;

    @Before
    public void signedIn() throws Exception {
        server = CsgStandInServer.start(0);
        bob = StandInAccounts.account(server, "bob@example.org");
        carl = StandInAccounts.account(server, "carl@example.org");
        AppUser.signUp(server.url(), "Ann", "Lee", "ann@example.org", "Secret-Pass42");
        home = AppUser.signIn(server.url(), "ann@example.org", "Secret-Pass42");
    }

    @After
    public void tearDown() {
        server.stop();
        DBManager.INSTANCE.close();
        ContextFunctionsKt.stopKoin();
    }

    private static ContactRepositoryImpl contacts() {
        return (ContactRepositoryImpl) CsgProvider.INSTANCE.getStorageAgent().getContactRepository();
    }

    /** The group's row in home's Contacts, once it shows. */
    private View groupRow(String name) {
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1, false);
        RecyclerView list = home.findViewById(R.id.csg_contacts);
        return AppUser.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (name.equals(((TextView) row.findViewById(R.id.display_name)).getText().toString())) return row;
            }
            return null;
        });
    }

    /** The conversation's row in home's Chats, once it shows the text. */
    private View chatsRow(String name, String text) {
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(0, false);
        RecyclerView list = home.findViewById(R.id.csg_conversations);
        return AppUser.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (name.equals(((TextView) row.findViewById(R.id.display_name)).getText().toString())
                        && text.equals(((TextView) row.findViewById(R.id.preview)).getText().toString())) return row;
            }
            return null;
        });
    }

    /** The group events the conversation opened from its Chats row shows, oldest first. */
    private List<String> groupEvents(View chatsRow) {
        AppUser.tap(chatsRow.findViewById(R.id.conversation_layout));
        Activity conversation = AppUser.next(home);
        List<String> shown = AppUser.waitFor(() -> {
            List<String> events = CsgMessagingActivityTest.rows(conversation, CsgNotificationMessageHolder.class).stream()
                    .map(row -> row.getTagMessage().getText().toString()).collect(Collectors.toList());
            return events.isEmpty() ? null : events;
        });
        AppUser.back(conversation);
        return shown;
    }

    private final CsgStandInCrypto bobKeys = new CsgStandInCrypto();
    /** The keys Bob's app got from the gateway's identities (the control user, each group), by uid. */
    private final Map<String, String> keysBobGot = new HashMap<>();
    /** What the gateway told Bob's app, opened: the type and the text of each message. */
    private final List<String> bobWasTold = new ArrayList<>();

    /**
     * Bob's app fetching: it answers a key sent to it with its own and keeps what the gateway tells
     * it; gives the body of the first message of the type, opened, or null.
     */
    private String bobFetches(String mimeType) {
        String found = null;
        List<JsonObject> fetched;
        try {
            fetched = StandInAccounts.fetch(server, bob);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (JsonObject message : fetched) {
            String type = message.get("mime_type").getAsString(), body = message.get("body").getAsString();
            String from = message.get("from_uid").getAsString();
            if (type.startsWith("key/")) keysBobGot.put(from, body);
            if (type.equals("key/up")) send(from, "key/down", bobKeys.publicKey);
            String text = type.startsWith("text/") ? bobKeys.decrypt(body, keysBobGot.get(from)) : body;
            bobWasTold.add(type + " " + text);
            if (type.equals(mimeType) && found == null) found = text;
        }
        return found;
    }

    private void send(String to, String mimeType, String body) {
        try {
            StandInAccounts.send(server, bob, to, mimeType, body);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Bob's app's request, sealed to the gateway's identity after a key exchange; gives its answer. */
    private JsonObject bobAsks(String to, Object request) throws Exception {
        if (!keysBobGot.containsKey(to)) {
            StandInAccounts.send(server, bob, to, "key/up", bobKeys.publicKey);
            AppUser.waitFor(() -> bobFetches("key/down"));
        }
        StandInAccounts.send(server, bob, to, "text/ecs-request", bobKeys.encrypt(NetworkFunctions.gson.toJson(request), keysBobGot.get(to)));
        return JsonParser.parseString(AppUser.waitFor(() -> bobFetches("text/ecs-response"))).getAsJsonObject();
    }

    /**
     * The contacts added, then Contacts' create group: its name, and the members picked on the
     * picker; the group's profile, opened from its row's picture once all its members came.
     */
    private CsgGroupProfileActivity makeGroup(String name, String... members) {
        for (String member : members) AppUser.back(AppUser.addContact(home, member));
        AppUser.tap(home.findViewById(R.id.create_group));
        Activity create = AppUser.next(home);
        ((CreateGroupFragment) ((CreateGroupActivity) create).getSupportFragmentManager().findFragmentById(R.id.fragment)).groupNameEdit.setText(name);
        AppUser.tap(create.findViewById(R.id.add_members_button));
        Intent pick = AppUser.startedForResult(create).intent;
        Activity picker = AppUser.open(pick);
        RecyclerView choices = picker.findViewById(R.id.csg_contacts_list);
        for (String member : members) {
            AppUser.within(AppUser.waitFor(() -> AppUser.find(choices, member)), R.id.row_layout).performClick();
        }
        AppUser.tap(picker.findViewById(R.id.fab_confirm));
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        View group = groupRow(name);
        String uid = contacts().getAllContacts().get(members.length + 1).uid;
        AppUser.waitFor(() -> CsgProvider.INSTANCE.getGroupService().getMembers(uid, 0, 0).size() == members.length + 1 ? true : null);
        AppUser.tap(group.findViewById(R.id.picture_layout));
        return (CsgGroupProfileActivity) AppUser.next(home);
    }

    @Test
    public void aGroupMadeOnTheCreateGroupScreenAndItsChangesReachAMember() throws Exception {
        // The group shows in Contacts; its profile, opened from its picture once its members came
        // (it tells an admin then), renames it and takes Carl out
        CsgGroupProfileActivity profile = makeGroup("Friends", "bob@example.org", "carl@example.org");
        RecyclerView members = profile.findViewById(R.id.group_profile_member_list);
        AppUser.waitFor(() -> members.getChildCount() == 3 ? true : null);
        ((Toolbar) profile.findViewById(R.id.csg_toolbar)).getMenu().performIdentifierAction(R.id.action_edit, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_text_dialog)).setText("Team");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CollapsingToolbarLayout title = profile.findViewById(R.id.csg_collapsing_toolbar);
        AppUser.waitFor(() -> "Team".equals(String.valueOf(title.getTitle())) ? true : null);
        View carlRow = AppUser.waitFor(() -> AppUser.find(members, "carl"));
        carlRow.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppUser.waitFor(() -> members.getChildCount() == 2 ? true : null);

        // Bob's app was told of the group, its new name and Carl's leaving
        AppUser.waitFor(() -> bobFetches("") == null && bobWasTold.stream().anyMatch(it -> it.contains("edit-members")) ? true : null);
        assertTrue(bobWasTold.stream().anyMatch(it -> it.startsWith("text/ecs-notification") && it.contains("\"action\":\"add-group\"")));
        assertTrue(bobWasTold.contains("text/contact-response {\"first_name\":\"Team\"}"));
        assertTrue(bobWasTold.stream().anyMatch(it -> it.startsWith("text/ecs-notification") && it.contains("\"action\":\"edit-members\"")
                && it.contains("{\"uid\":\"" + carl[0] + "\"") && it.contains("\"permission\":0}")));
    }

    @Test
    public void groupEventsShowInChatsAndInTheGroupsConversation() throws Exception {
        // Ann makes a group with Carl: its Chats row and its conversation say she created it
        AppUser.back(makeGroup("Friends", "carl@example.org"));
        assertEquals(Arrays.asList("You created the group"), groupEvents(chatsRow("Friends", "You created the group")));

        // Bob makes one with her and Carl, adds Dan and takes Carl out; her Chats row follows, each named as the app
        // names him (Bob and Dan by the gateway's name, Carl as her Contacts do)
        String ann = PrivateStorage.INSTANCE.getString(PrivateKey.USER_UID);
        String[] dan = StandInAccounts.account(server, "dan@example.org");
        GroupMember[] initial = {new GroupMember(ann, "ann@example.org", 4), new GroupMember(carl[0], "carl@example.org", 4), new GroupMember(bob[0], "bob@example.org", 12)};
        String groupUid = bobAsks(contacts().getAllEcsControlContacts().get(0).uid, new AddGroupCciRequest(
                CciRequestFactory.GroupAccessibility.CLOSED_GROUP.mode, GroupDirectionEnum.TWO_WAY_GROUP.getMode(), "Hikers", initial)).get("group_suid").getAsString();
        chatsRow("Hikers", "bob created the group");
        bobAsks(groupUid, new EditMembersCciRequest(groupUid, new GroupMember[]{new GroupMember(dan[0], "dan@example.org", 4)}));
        chatsRow("Hikers", "dan joined the group");
        bobAsks(groupUid, new EditMembersCciRequest(groupUid, new GroupMember[]{new GroupMember(carl[0], "carl@example.org", 0)}));
        assertEquals(Arrays.asList("bob created the group", "dan joined the group", "carl@example.org was removed from the group"),
                groupEvents(chatsRow("Hikers", "carl@example.org was removed from the group")));
    }

    @Test
    public void aPictureTheAdminSetsReachesTheMembers() throws Exception {
        // Ann picks the group's picture from its profile
        CsgGroupProfileActivity profile = makeGroup("Friends", "bob@example.org");
        AppUser.tap(profile.findViewById(R.id.profile_card_picture));
        AppUser.pickPicture(AppUser.next(profile), StandInAccounts.jpeg("friends.jpg"));

        // Bob's app gets the group's card with the picture's address and key; what it downloads and decrypts is the picture
        String told = AppUser.waitFor(() -> bobFetches("") == null ? bobWasTold.stream()
                .filter(it -> it.startsWith("text/contact-response ") && it.contains("key_material")).findFirst().orElse(null) : null);
        JsonObject card = JsonParser.parseString(told.substring("text/contact-response ".length())).getAsJsonObject();
        assertEquals("Friends", card.get("first_name").getAsString());
        byte[] picture = StandInAccounts.download(card.get("uri").getAsString(), card.get("key_material").getAsString());
        assertNotNull(BitmapFactory.decodeByteArray(picture, 0, picture.length));
    }

    @Test
    public void aMemberSeesTheGroupAndTheAdminsChanges() throws Exception {
        // Bob makes the group with Ann and Carl at the gateway Ann's profile names; Ann's app, pushed, gets it.
        String ann = PrivateStorage.INSTANCE.getString(PrivateKey.USER_UID);
        GroupMember[] initial = {new GroupMember(ann, "ann@example.org", 4), new GroupMember(carl[0], "carl@example.org", 4), new GroupMember(bob[0], "bob@example.org", 12)};
        String groupUid = bobAsks(contacts().getAllEcsControlContacts().get(0).uid, new AddGroupCciRequest(
                CciRequestFactory.GroupAccessibility.CLOSED_GROUP.mode, GroupDirectionEnum.TWO_WAY_GROUP.getMode(), "Friends", initial)).get("group_suid").getAsString();
        AppUser.tap(groupRow("Friends").findViewById(R.id.picture_layout));
        CsgGroupProfileActivity profile = (CsgGroupProfileActivity) AppUser.next(home);
        CollapsingToolbarLayout title = profile.findViewById(R.id.csg_collapsing_toolbar);
        CsgGroupMemberAdapter list = (CsgGroupMemberAdapter) ((RecyclerView) profile.findViewById(R.id.group_profile_member_list)).getAdapter();
        AppUser.waitFor(() -> "Friends".equals(String.valueOf(title.getTitle())) && list.getMembers().size() == 3 ? true : null);

        // He renames it and takes Carl out; Ann's open group profile shows both.
        bobAsks(groupUid, new ChangeGroupNameCciRequest(groupUid, "Team"));
        bobAsks(groupUid, new EditMembersCciRequest(groupUid, new GroupMember[]{new GroupMember(carl[0], "carl@example.org", 0)}));
        AppUser.waitFor(() -> "Team".equals(String.valueOf(title.getTitle())) && list.getMembers().size() == 2 ? true : null);
        for (CsgGroupMemberDTO member : list.getMembers()) assertTrue(!carl[0].equals(member.getUid()));

        // He sets its picture, which Ann's open group profile shows
        JsonObject picture = StandInAccounts.upload(server, bob, Files.readAllBytes(StandInAccounts.jpeg("team.jpg").toPath()));
        bobAsks(groupUid, new UpdateGroupPictureCciRequest(groupUid, picture.get("uri").getAsString(), picture.get("token").getAsString(),
                picture.get("b64key").getAsString(), "image/jpeg"));
        AppUser.waitFor(() -> profile.findViewById(R.id.profile_card_picture_text).getVisibility() == View.INVISIBLE ? true : null);
        assertTrue(((ImageView) profile.findViewById(R.id.profile_card_picture)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aMemberWhoLeavesIsToldSheLeftAndStillGetsTexts() throws Exception {
        // Ann, a member of Bob's group, taps Leave group on its profile's menu and OK
        String ann = PrivateStorage.INSTANCE.getString(PrivateKey.USER_UID);
        GroupMember[] initial = {new GroupMember(ann, "ann@example.org", 4), new GroupMember(bob[0], "bob@example.org", 12)};
        bobAsks(contacts().getAllEcsControlContacts().get(0).uid, new AddGroupCciRequest(
                CciRequestFactory.GroupAccessibility.CLOSED_GROUP.mode, GroupDirectionEnum.TWO_WAY_GROUP.getMode(), "Friends", initial));
        AppUser.tap(groupRow("Friends").findViewById(R.id.picture_layout));
        CsgGroupProfileActivity profile = (CsgGroupProfileActivity) AppUser.next(home);
        Toolbar toolbar = profile.findViewById(R.id.csg_toolbar);
        AppUser.waitFor(() -> toolbar.getMenu().findItem(R.id.action_leave_group).isVisible() ? true : null);
        toolbar.getMenu().performIdentifierAction(R.id.action_leave_group, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppUser.back(profile);

        // Her group conversation, opened from Chats (which asks the gateway, that refuses her, for the group's
        // information), says she is leaving, then that she left; Bob's app is told she left
        assertEquals(Arrays.asList("bob created the group", "Leaving the group…", "You left the group"),
                groupEvents(chatsRow("Friends", "You left the group")));
        AppUser.waitFor(() -> bobFetches("") == null && bobWasTold.stream().anyMatch(it -> it.startsWith("text/ecs-notification")
                && it.contains("\"action\":\"leave-group\"") && it.contains("\"requester_uid\":\"" + ann + "\"")) ? true : null);

        // A text Bob's app then sends her still reaches her Chats
        UserCryptoDetails bobsAppKeys = new UserCryptoDetails();
        byte[] annKey = StandInAccounts.exchangeKeys(server, bob, bobsAppKeys, "ann@example.org", home);
        StandInAccounts.send(server, bob, "ann@example.org", "text/plain", new String(CsgMessagingActivityTest.core().signAndEncrypt("Still there?", bobsAppKeys.privateKey, annKey).data));
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(0, false);
        AppUser.waitFor(() -> AppUser.find(home.findViewById(R.id.csg_conversations), "Still there?"));
    }
}
