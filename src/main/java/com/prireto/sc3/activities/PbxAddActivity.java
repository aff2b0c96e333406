/*
 * Form for adding or editing one PBX extension, a name plus a number, belonging to the contact
 * whose uid arrives in the intent extras. Passing both a name and a number selects edit mode and
 * prefills the fields; the save button validates, resolves the contact's alias, writes through the
 * PBX extension repository and finishes. Records are keyed as uid#number, so an edit replaces the
 * old record rather than updating it in place.
 */
package com.prireto.sc3.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.cellcrypt.voicecypherultra.R;
import com.soltavia.csg4.services.CsgProvider;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbContactAlias;
import com.prireto.sc3.storage.dao.DbPbxExtension;
import com.prireto.sc3.storage.repository.ContactRepository;
import com.prireto.sc3.storage.repository.ContactRepositoryImpl;
import com.prireto.sc3.storage.repository.PbxExtensionRepository;
import com.prireto.sc3.storage.repository.PbxExtensionRepositoryImpl;
import com.prireto.sc3.utils.ArchiverUtils;

public class PbxAddActivity extends BaseActivity {

	public EditText mEditTextName;

	public EditText mEditTextExtension;

	public Button mButtonAddExtension;

	public RelativeLayout pbxLayout;

	public boolean isEditing;
	public String contactUid;
	public String contactAlias;
	public String extensionName;
	public String extensionNumber;
	public InputMethodManager inputMethodManager;


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pbx_add_extension);

		final Bundle extras = getIntent().getExtras();

		contactAlias= extras.getString("ALIAS");
		contactUid = extras.getString("UID");
		extensionName = extras.getString("NAME");
		extensionNumber = extras.getString("EXT");

		inputMethodManager = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		// Binds the injection map to the attributes.
		ButterKnife.bind(this);

		// Edit mode needs both NAME and EXT to be non-empty; with either missing, for example a
		// name but an empty number, the screen opens in add mode with blank fields.
		if (extensionName == null || extensionName.isEmpty() || extensionNumber == null || extensionNumber.isEmpty()) {
				isEditing = false;
				this.setTitle(R.string.pbx_extension_add_action);
				mButtonAddExtension.setText(R.string.pbx_extension_add_action);
		}
		else {
				isEditing = true;

				if (extensionName != null && !extensionName.isEmpty()) {
					mEditTextName.setText(extensionName.trim());
				}

				if (extensionNumber != null && !extensionNumber.isEmpty()) {
					mEditTextExtension.setText(extensionNumber.trim());
				}

				this.setTitle(R.string.pbx_extension_edit_action);
				mButtonAddExtension.setText(R.string.pbx_extensions_edit_save_changes);
		}

		mButtonAddExtension.setOnClickListener(view -> {

			boolean isValid = true;

			// Only the first empty field is reported: an empty name shows its message and focuses
			// the name field, and the number is checked only when a name is present.
			if (mEditTextName.getText().toString().trim().isEmpty()) {
				ArchiverUtils.showMessage(pbxLayout, R.string.enter_extension_name);
				ArchiverUtils.showKeyboard(PbxAddActivity.this, inputMethodManager, mEditTextName);
				isValid = false;
			}
			else if (mEditTextExtension.getText().toString().trim().isEmpty()) {
				ArchiverUtils.showMessage(pbxLayout, R.string.enter_extension);
				ArchiverUtils.showKeyboard(PbxAddActivity.this, inputMethodManager, mEditTextExtension);
				isValid = false;
			}

			if (isValid) {
				// Without an alias from the caller, the name of the contact's first stored alias
				// is used; if the contact or its aliases are missing, contactAlias keeps the value
				// it had.
				if (contactAlias == null || contactAlias.trim().isEmpty()) {
					final ContactRepository contactRepository = CsgProvider.INSTANCE.getStorageAgent().getContactRepository();

					DbContact dbContact = ((ContactRepositoryImpl) contactRepository).getContactByUid(contactUid);
					if (dbContact != null && dbContact.getAliases() != null && !dbContact.getAliases().isEmpty()) {
						final DbContactAlias contactAliasObject = dbContact.getAliases().get(0);
						if (contactAliasObject != null) {
							contactAlias = contactAliasObject.name;
						}
					}
				}

				PbxExtensionRepository pbxExtensionRepository = CsgProvider.INSTANCE.getStorageAgent().getPbxExtensionRepository();

				final String name = mEditTextName.getText().toString().trim();
				final String extension = mEditTextExtension.getText().toString().trim();

				// The key joins uid and trimmed number, so uid abc with number 204 gives abc#204;
				// two extensions of one contact clash only when their numbers match, whatever
				// their names.
				final String newKey = String.format("%s#%s", contactUid, extension);

				if (isEditing) { // Update operation
					final DbPbxExtension existingExtension = ((PbxExtensionRepositoryImpl) pbxExtensionRepository).getExtensionById(newKey);

					// An existing record under the new key counts as a conflict only when the
					// number changed; keeping 204 as 204 with a new name finds the record being
					// edited and goes on to replace it.
					if (existingExtension != null && !extensionNumber.equals(extension)) { // Duplicate! Extension exist and the phone number is not the intended number.
						showErrorDialog(R.string.pbx_extension_update_duplicate_error_message);
						return;
					}
					else { // No other extension uses the new number.
						// Delete the old extension and create a new one.
						String currentKey = String.format("%s#%s", contactUid, extensionNumber);
						// The old record is rebuilt from the original NAME and EXT extras and
						// handed to the DAO for deletion before the edited values are created
						// under the new key.
						final DbPbxExtension dbPbxExtensionOld = new DbPbxExtension(currentKey, contactAlias, contactUid, extensionName, extensionNumber);
						((PbxExtensionRepositoryImpl) pbxExtensionRepository).pbxExtensionDao.delete(dbPbxExtensionOld);
						((PbxExtensionRepositoryImpl) pbxExtensionRepository).createExtension(contactAlias, contactUid, name, extension);
					}
				}
				else { // Creation operation.
					final DbPbxExtension dbPbxExtension = ((PbxExtensionRepositoryImpl) pbxExtensionRepository).getExtensionById(newKey);
					if (dbPbxExtension != null) {
						showErrorDialog(R.string.pbx_extension_add_duplicate_error_message);
						return;
					}

					((PbxExtensionRepositoryImpl) pbxExtensionRepository).createExtension(contactAlias, contactUid, name, extension);
				}

				// Reached only after a successful write; the duplicate cases return early and keep
				// the form open for correction.
				finish();
			}
		});
	}

	/**
	 * Add and edit duplicates share the add-duplicate title and differ only in message; dismissing
	 * leaves the form unchanged.
	 */
	public final void showErrorDialog(int errorMessageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(PbxAddActivity.this);
		builder.setTitle(R.string.pbx_extension_add_duplicate_error_title);
		builder.setMessage(errorMessageId);

		builder.setPositiveButton(R.string.dialog_message_ok, null);
		builder.setCancelable(true);

		builder.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
