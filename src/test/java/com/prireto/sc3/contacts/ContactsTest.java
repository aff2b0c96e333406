package com.prireto.sc3.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import android.widget.EditText;

import com.cellcrypt.voicecypherultra.R;
import com.prireto.sc3.activities.PbxAddActivity;
import com.prireto.sc3.activities.PbxListActivity;
import com.prireto.sc3.conversations.StandInAccounts;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbPbxExtension;
import com.prireto.sc3.storage.repository.ContactRepositoryImpl;
import com.soltavia.csg4.modules.contact_profile.CsgContactProfileActivity;
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.database.DBManager;

import org.junit.After;
import org.junit.Before;
import com.soltavia.csg4.AppProcessRunner;
import com.soltavia.csg4.AppUser;
import androidx.viewpager.widget.ViewPager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.ContextFunctionsKt;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import stubs.server.CsgStandInServer;

/** Ann's app adds, views and edits contacts, and keeps a PBX's extensions; Bob is another account. */
@RunWith(AppProcessRunner.class)
public class ContactsTest {
    private CsgStandInServer server;
    /**
     * Bob's uid is at index 0 and his device id at index 1, the order StandInAccounts.account
     * returns them in.
     */
    private String[] bob;
    private Activity home;

    @Before
    public void signedIn() throws Exception {
        server = CsgStandInServer.start(0);
        // Bob exists only on the server, made without the app, so the only app running here is
        // Ann's; he must exist before Ann can add him.
        bob = StandInAccounts.account(server, "bob@example.org");
        AppUser.signUp(server.url(), "Ann", "Lee", "ann@example.org", "Secret-Pass42");
        home = AppUser.signIn(server.url(), "ann@example.org", "Secret-Pass42");
    }

    @After
    public void tearDown() {
        // Each step drops state that outlives a test in this process, so the next test's sign-up
        // starts from a new server, database and Koin context.
        server.stop();
        DBManager.INSTANCE.close();
        ContextFunctionsKt.stopKoin();
    }

    private static ContactRepositoryImpl contacts() {
        // The repository is looked up on each call, so it follows the database opened by the
        // current test's sign-in.
        return (ContactRepositoryImpl) CsgProvider.INSTANCE.getStorageAgent().getContactRepository();
    }

    @Test
    public void aContactAddedByEmailOpensTheConversation() throws Exception {
        // The address has a capital letter and a trailing space, and the stored alias checked
        // below is lowercase and trimmed.
        Activity conversation = AppUser.addContact(home, "Bob@example.org ");
        assertEquals(CsgMessagingActivity.class, conversation.getClass());
        DbContact added = contacts().getContactByUid(bob[0]);
        // A missing extra would read as -1, which never equals the added contact's id.
        assertEquals(added.id, (Long) conversation.getIntent().getLongExtra("CONTACT_ID", -1));
        assertEquals("bob@example.org", added.getAliases().get(0).name);
    }

    @Test
    public void anUnknownEmailIsNotAdded() throws Exception {
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1, false);
        AppUser.tap(home.findViewById(R.id.add_contact_single));
        Activity screen = AppUser.next(home);
        ((EditText) screen.findViewById(R.id.add_contact_common_name)).setText("nobody@example.org");
        AppUser.tap(screen.findViewById(R.id.add_contact_add_btn));
        // The expected text is built from the same resources as the screen's, with the address and
        // the app name filled in.
        String notFound = screen.getString(R.string.not_yet_using, "nobody@example.org", screen.getString(R.string.app_name));
        AppUser.waitFor(() -> AppUser.find(screen.getWindow().getDecorView(), notFound));

        // (the group gateway's control user, which the profile names, is the only contact)
        assertEquals(1, contacts().getAllContacts().size());
        // The field stays enabled after the refusal, so the address can be edited and tried again.
        assertTrue(screen.findViewById(R.id.add_contact_common_name).isEnabled());
    }

    @Test
    public void theContactProfileShowsTheContactAndKeepsTheNickname() {
        contacts().createContact(bob[0], "bob@example.org", "Bob Stone");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CsgContactProfileActivity.class).putExtra("CONTACT_UID", bob[0]);
        Activity profile = Robolectric.buildActivity(CsgContactProfileActivity.class, intent).setup().get();
        // Idling for a second lets the profile's posted work fill its views before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("bob@example.org", ((TextView) profile.findViewById(R.id.csg_subtitle)).getText().toString());
        assertEquals("Bob Stone", ((CollapsingToolbarLayout) profile.findViewById(R.id.csg_collapsing_toolbar)).getTitle().toString());

        ((Toolbar) profile.findViewById(R.id.csg_toolbar)).getMenu().performIdentifierAction(R.id.action_edit, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the one the edit action opened.
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_text_dialog)).setText("Bobby");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The nickname is read back from storage, not from the screen, so this checks that the
        // edit was saved.
        assertEquals("Bobby", contacts().getProfileCard(contacts().getContactByUid(bob[0])).nickname);
    }

    /** The extensions the PBX list shows, by name. */
    private static java.util.List<String> shown(PbxListActivity list) {
        java.util.List<String> names = new java.util.ArrayList<>();
        // Names are read from the adapter, not from the child views, so rows that are not laid out
        // still count.
        for (int i = 0; i < list.mListView.getAdapter().getCount(); i++) names.add(((DbPbxExtension) list.mListView.getAdapter().getItem(i)).name);
        return names;
    }

    @Test
    public void aPbxExtensionIsAddedFoundAndDeleted() throws Exception {
        // A PBX account added as a contact opens its extensions; two are added on its add screen
        StandInAccounts.account(server, "office_pbx@example.org");
        // The cast holds only if adding this account opens the extensions list instead of a
        // conversation.
        PbxListActivity extensions = (PbxListActivity) AppUser.addContact(home, "office_pbx@example.org");
        for (String[] extension : new String[][]{{"Reception", "204"}, {"Sales", "310"}}) {
            shadowOf(extensions).clickMenuItem(R.id.action_pbx_add);
            PbxAddActivity adding = (PbxAddActivity) AppUser.next(extensions);
            adding.mEditTextName.setText(extension[0]);
            adding.mEditTextExtension.setText(extension[1]);
            AppUser.tap(adding.mButtonAddExtension);
        }
        assertEquals(Arrays.asList("Reception", "Sales"), shown(extensions));

        // each search looks through all of them, by name or number; one without hits shows no empty view
        String[][] searches = {{"sal", "Sales"}, {"rec", "Reception"}, {"99", null}, {"reCEP", "Reception"}, {"204", "Reception"}};
        for (String[] search : searches) {
            extensions.searchView.setQuery(search[0], true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(search[1] == null ? Arrays.asList() : Arrays.asList(search[1]), shown(extensions));
            // The empty view stays hidden even when a search has no hits.
            assertEquals(android.view.View.GONE, extensions.mViewEmpty.getVisibility());
        }

        // Reception's row, long-pressed, deleted; the search is cleared
        extensions.mListView.getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Sales does not match "204", so seeing it shows the search was cleared after the delete.
        assertEquals(Arrays.asList("Sales"), shown(extensions));
    }
}
