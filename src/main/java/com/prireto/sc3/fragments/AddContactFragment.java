/*
 * Lets the user enter or pick an email address, look up the matching account and open a
 * conversation with it. Pressing add trims and lowercases the address, checks connectivity and
 * sends a SHA-256 hex hash of it to ContactApi. The answer comes back through the
 * ContactAPIListener callbacks, which run on the UI thread, re-enable the buttons and pass each
 * result to processContactEntry. That method finds or creates a DbContact and calls
 * openConversation. The address-book path goes from the permission request to the system contact
 * picker to onActivityResult, which only fills the field. onResume sets contactRepository and
 * attaches the listener and onPause detaches it, so results reach this fragment only while it is
 * resumed.
 */
package com.prireto.sc3.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.cellcrypt.voicecypherultra.R;
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.connection.ConnectionControllerImpl;
import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;
import com.soltavia.csg4.utils.CsgDialogUtils;
import com.soltavia.csg4.utils.CsgNavigationUtils;
import com.prireto.sc3.MainApplication;
import com.prireto.sc3.activities.PbxListActivity;
import com.prireto.sc3.commons.Consumer;
import com.prireto.sc3.contacts.ContactProviderUtil;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbContactAlias;
import com.prireto.sc3.storage.repository.ContactRepository;
import com.prireto.sc3.storage.repository.ContactRepositoryImpl;
import com.prireto.sc3.utils.ArchiverUtils;
import com.prireto.sc3.utils.Utils;
import com.prireto.sc3.webservices.contact.ContactApi;
import com.prireto.sc3.webservices.contact.ContactApiError;
import com.prireto.sc3.webservices.contact.ContactQueryResponseDto;
import com.prireto.sc3.webservices.contact.requests.ContactAPIRequest;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.fragment.listener.AddContactFragmentListener;

public class AddContactFragment extends BaseFragment implements ContactAPIRequest.ContactAPIListener {

    /**
     * Request code for the contact picker; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int REQUEST_CODE_SELECT_CONTACT = 1001;

    /**
     * Normalized address from the last add press. It is saved across recreation and later used as
     * the alias when a contact is looked up or created.
     */
    public String email;
    /**
     * Optional prefill for the address field, read from the fragment arguments.
     */
    public String initialAlias;
    /**
     * Hash of email sent with the last lookup; processContactEntry rejects any response whose key
     * differs from it.
     */
    public String emailHash;

    /**
     * pendingButton records which button (add or address book) the loading indicator in setLoading
     * is attached to.
     */
    public Button addButton,addressBookButton,pendingButton;
    public EditText emailEdit;
    /**
     * Both refreshItem and menu are assigned in onCreateOptionsMenu, so they are null until the
     * options menu has been created.
     */
    public MenuItem refreshItem;
    public Menu menu;
    public ContactApi contactApi;
    /**
     * Assigned in onResume; processContactEntry and openConversation cast it to
     * ContactRepositoryImpl.
     */
    public ContactRepository contactRepository;
    public InputMethodManager inputMethodManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Falls back to an empty string when the key is missing. The field stays null when
            // there are no arguments at all, and both cases are handled by the isEmpty check at
            // the end of onViewCreated.
            this.initialAlias =
                    arguments.getString("ADD.CONTACT.ALIAS.KEY", "");
        }

        // Without this, onCreateOptionsMenu is never called and refreshItem and menu stay null.
        setHasOptionsMenu(true);

        inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        AppCompatActivity activity = MainApplication.currentActivity;
        contactApi = new ContactApi();
        contactApi.userUid = "add_contact_tag";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_contact,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Tapping the background counts as user activity and closes the keyboard.
        view.setOnClickListener(v -> {
            ArchiverUtils.onUserInteraction();
            ArchiverUtils.hideKeyboard(getActivity(), inputMethodManager, getView());
        });

        emailEdit = view.findViewById(R.id.add_contact_common_name);
        emailEdit.setHint(getString(R.string.email_alias));
        // Restores the address saved under "emailAddress" by onSaveInstanceState; a fresh start,
        // or a saved null, gives an empty field.
        emailEdit.setText(savedInstanceState == null || savedInstanceState.getCharSequence("emailAddress") == null ? "" : String.valueOf(savedInstanceState.getCharSequence("emailAddress")));
        // The listed IME action and key codes behave like pressing the add button, and returning
        // true consumes the event.
        emailEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_9)
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                addButton.callOnClick();
                return true;
            }
            return false;
        });

        emailEdit.requestFocus();

        addressBookButton = view.findViewById(R.id.add_contact_address_book_btn);
        addButton = view.findViewById(R.id.add_contact_add_btn);
        // A boolean resource can switch off the address-book feature, and this hides its button.
        if (!getResources().getBoolean(R.bool.enable_contacts_permission)) {
            addressBookButton.setVisibility(View.GONE);
        }

        emailEdit.setOnClickListener(v -> {
            ArchiverUtils.showKeyboard(getActivity(), inputMethodManager, emailEdit);
            ArchiverUtils.onUserInteraction();
        });
        addressBookButton.setOnClickListener(v -> {
            ArchiverUtils.hideKeyboard(getActivity(), inputMethodManager, getView());
            // The permission request runs only while online, and its result is handled in
            // onContactsPermissionResult.
            if (checkOnline())
                CsgProvider.INSTANCE.getPermissionsService()
                        .requestPermissions(this::onContactsPermissionResult, Manifest.permission.READ_CONTACTS);
        });

        addButton.setOnClickListener(v -> {
            email = emailEdit.getText() == null ? "" :
                    emailEdit.getText().toString().trim().toLowerCase(Locale.ROOT);
            // The field stays disabled while a lookup runs. It is re-enabled here on the empty and
            // offline branches, and on several error branches of the result handling.
            emailEdit.setEnabled(false);
            ArchiverUtils.hideKeyboard(getActivity(), inputMethodManager, getView());
            // Ties the progress indicator to the add button for this lookup.
            pendingButton = addButton;
            emailEdit.setText(email);
            if (checkOnline()) {
                if (TextUtils.isEmpty(email)) {
                    emailEdit.setEnabled(true);
                    ArchiverUtils.showMessage(getView(), R.string.enter_valid_email);
                    ArchiverUtils.showKeyboard(getActivity(), inputMethodManager, emailEdit);
                } else {
                    emailEdit.setText(email);
                    ArchiverUtils.hideKeyboard(getActivity(), inputMethodManager, getView());
                    // the contact service is queried by a hash of the address
                    emailHash = Utils.toHex(Utils.sha256(email), 0, 32);
                    // The lookup is asynchronous, and its outcome arrives through onContactsFound,
                    // onNoContactsFound or onSslError.
                    contactApi.lookupUid(emailHash);
                    // Both buttons stay disabled until a result callback calls enableButtons,
                    // which blocks overlapping lookups.
                    addButton.setEnabled(false);
                    addressBookButton.setEnabled(false);
                    ArchiverUtils.setLoading(true, menu, getActivity(), pendingButton, refreshItem);
                }
            } else {
                emailEdit.setEnabled(true);
            }
        });

        // Runs after the saved-state restore above, so a non-empty alias from the arguments
        // replaces the restored text.
        if (!TextUtils.isEmpty(initialAlias))
            emailEdit.setText(initialAlias);
    }

    public final void enableButtons() {
        addButton.setEnabled(true);
        addressBookButton.setEnabled(true);
    }

    public final void hideRefresh() {
        ArchiverUtils.setLoading(false, menu, getActivity(),pendingButton,refreshItem);
    }

    /**
     * Returns false and shows the offline message when the connection controller reports no
     * connection; callers then abandon their action.
     */
    public final boolean checkOnline() {
        ConnectionControllerImpl connectionController =
                (ConnectionControllerImpl) CsgProvider.INSTANCE.getConnectionController();
        if (!connectionController.isConnected()) {
            ArchiverUtils.showMessage(getView(), R.string.app_offline);
            return false;
        }
        return true;
    }

    @Override
    public void setupToolbar(Toolbar toolbar) {
        // The toolbar's navigation button closes the whole host activity, not just this fragment.
        toolbar.setNavigationOnClickListener(view -> getActivity().finish());
    }

    @Override
    public boolean shouldShowToolbar() {
        return true;
    }

    @Override
    public String getTitle() {
        return getString(R.string.profile_add_contact_title);
    }

    public void openNavigation() {
        CsgNavigationUtils.INSTANCE.openFaq(getContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The menu is kept so setLoading can use it, and the refresh item starts hidden until
        // loading begins.
        this.menu = menu;
        menuInflater.inflate(R.menu.actions_add_contact_fragment, menu);
        refreshItem = menu.findItem(R.id.action_refresh);
        refreshItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false so the item is still passed on to other handlers after the keyboard is
        // closed.
        ArchiverUtils.hideKeyboard(getActivity(), inputMethodManager, getView());
        return false;
    }

    public final void onContactsPermissionResult(Boolean granted) {
        if (!granted) {
            ArchiverUtils.showMessage(getContext(),getView(),(R.string.permission_denied_contacts));
            return;
        }

        // Moves the loading indicator to the address-book button for this path.
        pendingButton = addressBookButton;
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);

        // The picked contact comes back in onActivityResult under REQUEST_CODE_SELECT_CONTACT.
        startActivityForResult(intent, REQUEST_CODE_SELECT_CONTACT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results for other request codes are ignored.
        if (resultCode != Activity.RESULT_OK ||
                requestCode != REQUEST_CODE_SELECT_CONTACT) {
            return;
        }

        // The provider is read only inside this callback, which runs after a fresh READ_CONTACTS
        // request. Denial shows a message, and a result with no URI shows a phone-book error.
        Consumer<Boolean> consumer = e -> {
            Uri phoneUri = data.getData();
            if (!e) {
                ArchiverUtils.showMessage(getContext(),getView(),(R.string.permission_denied_contacts));
                return;
            }
            if (phoneUri == null) {
                //When unable to list phonebook contacts
                ArchiverUtils.showMessage(getView(), R.string.phone_book_error);
                return;
            }
            FragmentActivity activity = getActivity();
            // Creates the shared ContactProviderUtil lazily with the current activity the first
            // time it is needed.
            if (ContactProviderUtil.instance == null) {
                ContactProviderUtil.instance = new ContactProviderUtil(activity);
            }
            // The last path segment of the picked contact's URI is used as the key for the email
            // query.
            List<String> emailAddresses = ContactProviderUtil.instance
                    .queryEmailAddresses(
                            phoneUri.getLastPathSegment());

            if (!emailAddresses.isEmpty()) {
                // Several addresses open a chooser dialog, exactly one fills the field directly,
                // and none shows a message and clears the field. In every case the user still has
                // to press add.
                if (emailAddresses.size() > 1) {
                    CharSequence[] emails =
                            (CharSequence[]) emailAddresses.toArray(
                                    new CharSequence[emailAddresses.size()]);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setIcon(R.drawable.lock);
                    builder.setTitle(R.string.select_email);
                    builder.setItems(emails, (dialog, item) -> {
                        emailEdit.setText(emails[item]);
                    });
                    builder.setPositiveButton(getString(R.string.cancel),
                            (dialog, which) -> dialog.dismiss());
                    // Any dialog already tracked in Utils.dialog is dismissed before it is
                    // replaced, so onPause can dismiss this one through the same field.
                    Utils.dismissDialog();
                    Utils.dialog = builder.create();
                    Utils.dialog.show();
                } else {
                    emailEdit.setText(emailAddresses.get(0));
                }
            } else {
                ArchiverUtils.showMessage(getView(), R.string.selected_contact_no_email);
                emailEdit.setText("");
            }
        };
        CsgProvider.INSTANCE.getPermissionsService().requestPermissions(consumer,Manifest.permission.READ_CONTACTS);
    }

    @Override
    public void onTimeout() {
    }

    @Override
    public void onGenericError() {
    }

    @Override
    public void onContactsFound(Map<String, ContactQueryResponseDto> response) {
        // The UI work is posted with runOnUiThread so it runs on the main thread whichever thread
        // delivers the callback.
        getActivity().runOnUiThread(() -> {
            enableButtons();
            hideRefresh();
            final Map<String, ContactQueryResponseDto> responseDto = response;
            // A null map is reported as a network error; otherwise every returned entry goes
            // through processContactEntry.
            if (responseDto != null) {
                for (Map.Entry<String, ContactQueryResponseDto> entry :
                        responseDto.entrySet()) {
                    processContactEntry(entry);
                }
            } else {
                emailEdit.setEnabled(true);
                ArchiverUtils.showMessage(getView(), R.string.network_error);
            }
        });
    }

    @Override
    public void onSslError(String uid,final Throwable throwable) {
        // Shows a confirmation dialog about the unverified connection, with FAQ and cancel buttons
        // handled by AddContactFragmentListener.
        getActivity().runOnUiThread(() -> {
            enableButtons();
            hideRefresh();
            AddContactFragmentListener listener =
                    new AddContactFragmentListener(AddContactFragment.this);
            CsgDialogUtils.INSTANCE.
                    getConfirmationDialogBuilderWithButtons(getContext(),
                            R.string.unverified_connection,
                            R.string.unverified_connection_description,
                            R.string.faq,
                            R.string.cancel,
                            listener)
                    .create()
                    .show();
        });
    }

    @Override
    public void onNoContactsFound() {
        getActivity().runOnUiThread(() -> {
            enableButtons();
            hideRefresh();
            ArchiverUtils.showMessage(getView(), R.string.network_error);
        });
    }

    @Override
    public void onNoConnection() {
    }

    /**
     * Checks run in a fixed order: the hash must match, the uid must not be the user's own, and a
     * zero status goes to error display. A known uid then opens its conversation directly;
     * otherwise the contact is found by the email alias or created from the uid and email.
     */
    public final void processContactEntry(Map.Entry<String, ContactQueryResponseDto> entry) {
        synchronized (this) {
            final String requestedHash = entry.getKey();
            final ContactQueryResponseDto contactDto = entry.getValue();
            final String uid = contactDto.contactUid;

            // A key that differs from emailHash means the result does not belong to the current
            // request, for example one for an address entered earlier.
            if (!requestedHash.equals(emailHash)) {
                // service error, invalid hash returned
                emailEdit.setEnabled(true);
                ArchiverUtils.showMessage(getView(), R.string.service_error);
                return;
            }

            // prohibit adding ourselves
            if (uid != null && PrivateStorage.INSTANCE.
                    getString(PrivateKey.USER_UID).equals(uid)) {
                emailEdit.setEnabled(true);
                ArchiverUtils.showMessage(getView(),
                        R.string.cannot_add_yourself);
                return;
            }

            // check for errors
            if (contactDto.status == 0) {
                showContactError(contactDto);
                return;
            }

            // go to chat screen
            if (((ContactRepositoryImpl) contactRepository)
                    .getContactByUid(uid) != null) {
                openConversation(uid);
            } else {
                DbContact contact =
                        ((ContactRepositoryImpl)
                                contactRepository).getContactByAlias(email);
                if (contact == null) {
                    contact = ((ContactRepositoryImpl)
                            contactRepository).createContact(uid, email, null);
                }
                ArchiverUtils.hideKeyboard(getActivity(), inputMethodManager, getView());
                // Opens the conversation with the uid stored on the found or created contact.
                openConversation(contact.uid);
            }
        }
    }

    public final void showContactError(ContactQueryResponseDto contactDto) {
        // Unrecognised error codes fall through to default and show no message.
        switch (ContactApiError.getErrorFromCode(contactDto.errorCode)) {
            case ERROR_NOT_REGISTERED:
                emailEdit.setEnabled(true);
                // The not_yet_using text is formatted with the entered address and the app name.
                String notUsingApp =
                        String.format(getContext().getString(R.string.not_yet_using),
                                email,
                                getContext().getString(R.string.app_name));
                ArchiverUtils.showMessage(getView(), notUsingApp);
                break;
            case ERROR_CONTACT_RESTRICTED:
                ArchiverUtils.showMessage(getView(), R.string.contact_restricted_description);
                emailEdit.setEnabled(true);
                break;
            case ERROR_UNEXPECTED_RESPONSE:
                final String unexpectedResponse =
                        getContext().getString(R.string.unexpected_response,
                                getContext().getString(R.string.app_name));
                ArchiverUtils.showMessage(getView(), unexpectedResponse);
                break;
            default:
                break;
        }
    }

    /**
     * Reloads the contact by uid and takes its first alias. PBX contacts go to PbxListActivity
     * with the alias name and uid, and other contacts go to the messaging screen by contact id.
     * The host activity is then finished, so going back does not return to this screen.
     */
    public final void openConversation(String uid) {
        ArchiverUtils.hideKeyboard(getActivity(), inputMethodManager, getView());
        final DbContact contact =
                ((ContactRepositoryImpl) contactRepository).getContactByUid(uid);
        DbContactAlias alias = (DbContactAlias) contact.getAliases().get(0);
        Intent intent;
        FragmentActivity activity = getActivity();
        if (!ArchiverUtils.isPbxContact(contact)) {
            intent = new Intent(activity,
                    CsgMessagingActivity.class).putExtra(
                    "CONTACT_ID", contact.id);
        } else {
            intent = new Intent(activity, PbxListActivity.class)
                    .putExtra("ALIAS", alias.name)
                    .putExtra("UID", uid);
        }
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the last submitted normalized address, not whatever is in the field at the moment.
        outState.putCharSequence("emailAddress", email);
    }

    @Override
    public void onPause() {
        // Clears the loading state, keyboard and any tracked dialog before pausing, and detaches
        // the listener so later lookup results are not delivered here.
        ArchiverUtils.setLoading(false, menu, getActivity(),pendingButton,refreshItem);
        ArchiverUtils.hideKeyboard(getActivity(), inputMethodManager, getView());
        Utils.dismissDialog();
        super.onPause();
        contactApi.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The repository is fetched before the listener is attached, so results handled after
        // resume find it set.
        contactRepository = CsgProvider.INSTANCE.getStorageAgent().getContactRepository();
        contactApi.listener = this;
    }
}
