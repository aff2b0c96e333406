/*
 * Lists the PBX extensions stored for the contact named by the UID extra, with a search box, add
 * and call actions, and public methods that edit, delete or dial a single extension.
 * reloadExtensions rebuilds the list on create and on each resume, while a submitted query filters
 * the cached extensions by name or number, ignoring case. Calls start only while connected and
 * after microphone permission is granted; otherwise a connecting or offline message is shown.
 */
package com.prireto.sc3.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;

import butterknife.ButterKnife;

import com.cellcrypt.voicecypherultra.R;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.call.CsgCallServiceBridge;
import com.soltavia.csg4.services.call.CsgStartCallResponse;
import com.soltavia.csg4.services.connection.ConnectionControllerImpl;
import com.prireto.sc3.MainApplication;
import com.prireto.sc3.adapters.PbxExtensionArrayAdapter;
import com.prireto.sc3.commons.Consumer;
import com.prireto.sc3.comparators.PbxExtensionComparator;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbPbxExtension;
import com.prireto.sc3.storage.repository.ContactRepository;
import com.prireto.sc3.storage.repository.ContactRepositoryImpl;
import com.prireto.sc3.storage.repository.PbxExtensionRepository;
import com.prireto.sc3.storage.repository.PbxExtensionRepositoryImpl;
import com.prireto.sc3.utils.ArchiverUtils;

import java.util.ArrayList;
import java.util.Collections;

import kotlin.Unit;

public class PbxListActivity extends BaseActivity {

	public ListView mListView;

	public RelativeLayout mViewEmpty;

	public PbxExtensionRepository extensionRepository;

	public String contactUid;
	public String contactAlias;
	public String searchQuery;
	public SearchView searchView;
	/**
	 * extensions holds what the list shows, sorted and possibly filtered; loadedExtensions caches
	 * the full repository result reused by forced reloads.
	 */
	public ArrayList<DbPbxExtension> extensions;
	public ArrayList<DbPbxExtension> loadedExtensions;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pbx_list);

		final Bundle extras = getIntent().getExtras();
		contactAlias = extras.getString("ALIAS");
		contactUid = extras.getString("UID");
		extensionRepository = CsgProvider.INSTANCE.getStorageAgent().getPbxExtensionRepository();

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.pbx_extension_menu_hint);
		}

		// Binds the injection map to the attributes.
		ButterKnife.bind(this);

		reloadExtensions(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.actions_pbx_list_activity, menu);

        final MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView) item.getActionView();

		searchView.setOnQueryTextListener(queryTextListener);

		return super.onCreateOptionsMenu(menu);
	}

	public SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String s) {
			// Filtering happens only on submit; onQueryTextChange returns false, so typing leaves
			// the list untouched until the query is submitted.
			searchQuery = s;
			reloadExtensions(true);
			return true;
		}

		@Override
		public boolean onQueryTextChange(String s) {
			return false;
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Only alias and uid are passed, so PbxAddActivity opens in add mode; the list reloads
			// when this activity resumes afterwards.
			case R.id.action_pbx_add:
				final Intent intent = new Intent(PbxListActivity.this, PbxAddActivity.class);
				intent.putExtra("ALIAS", contactAlias);
				intent.putExtra("UID", contactUid);
				startActivity(intent);
				return true;
			case R.id.action_call:
				// A null number makes startCall pass no number to the call bridge, so only the
				// contact uid is dialled.
				startCall(null);
				return true;
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	// Loads the PBX extensions, filters them with the search query and shows them.
	public final void reloadExtensions(final boolean forced) {

		ArrayAdapter<DbPbxExtension> pbxExtensionArrayAdapter;

		try {

			// A forced reload keeps the extensions already loaded.
			if (!forced || this.loadedExtensions == null) {
				this.loadedExtensions = new ArrayList<>();
				this.loadedExtensions.addAll(((PbxExtensionRepositoryImpl) this.extensionRepository).getExtensionsByPbxUid(contactUid));
			}

			// Filter the extensions with the search query.
			final ArrayList<DbPbxExtension> filteredExtensions = new ArrayList<>();

			// A non-empty query keeps extensions whose name or number contains it, ignoring case;
			// query pb keeps one named PBX Desk and drops one named Lobby.
			if (searchQuery != null && !searchQuery.isEmpty()) {

				for (final DbPbxExtension extension : this.loadedExtensions) {

					if (extension.name.toLowerCase().contains(searchQuery.toLowerCase())
							|| extension.extension.toLowerCase().contains(searchQuery.toLowerCase())) {
						filteredExtensions.add(extension);
					}
				}
			}
			else {
				// With no query the repository is read again instead of copying loadedExtensions,
				// so this branch shows stored data even on a forced reload.
				filteredExtensions.addAll(((PbxExtensionRepositoryImpl) this.extensionRepository).getExtensionsByPbxUid(contactUid));
			}

			extensions = filteredExtensions;
			Collections.sort(extensions, new PbxExtensionComparator());

		}
		catch (final Exception ignored) {
			this.extensions = new ArrayList<>();
		}
		finally {
			// A fresh adapter is set every time, including after a failed load, so the ListView
			// never keeps a previous list.
			pbxExtensionArrayAdapter = new PbxExtensionArrayAdapter(this, this.extensions);
			mListView.setAdapter(pbxExtensionArrayAdapter);
			pbxExtensionArrayAdapter.notifyDataSetChanged();
		} // finally

		// An empty search result hides the placeholder, which is kept for a contact with no
		// extensions or a failed load.
		if (this.extensions.isEmpty() && searchQuery != null && !searchQuery.isEmpty()) { // Filter was applied without any results
			mViewEmpty.setVisibility(View.GONE);
		}
		else if (this.extensions.isEmpty()) { // No PBX extension exists or loading failed.
			 mViewEmpty.setVisibility(View.VISIBLE);
		}
		else { // Filters might have been applied or the filtered was cleared so to be sure of the result set the mViewEmpty visibility has to be set.
			mViewEmpty.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadExtensions(false);
	}

	/**
	 * Collapses the search view and resets the query without submitting it, then forces a reload
	 * that takes the unfiltered branch and shows every stored extension.
	 */
	public final void clearSearch() {

		try {
			if (searchView != null) {
				searchView.setQuery("", false);
				searchView.clearFocus();
				searchView.setIconified(true);
			}
		}
		catch (final Exception ignored) {}

		searchQuery = "";
		reloadExtensions(true);
	}

	public void openEditExtension(final DbPbxExtension extension) {
		final Intent intent = new Intent(this, PbxAddActivity.class);
		intent.putExtra("ALIAS", contactAlias);
		intent.putExtra("UID", contactUid);
		intent.putExtra("NAME", extension.name);
		intent.putExtra("EXT", extension.extension);
		startActivity(intent);

		// The search is cleared right after the editor is launched, so coming back shows the full
		// list instead of the old filter.
		clearSearch();
	}

	public void deleteExtension(final DbPbxExtension extension) {
		final PbxExtensionRepositoryImpl extensionRepository = (PbxExtensionRepositoryImpl)this.extensionRepository;
		extensionRepository.pbxExtensionDao.delete(extension);
		// The unfiltered reload refreshes the cache after the delete, and clearSearch then drops
		// any active filter.
		reloadExtensions(false);

		clearSearch();
	}

	public void dialExtension(final String phoneNumber) {
		clearSearch();
		startCall(phoneNumber);
	}

	public final void startCall(final String phoneNumber) {
		// Calls are placed only while connected; the microphone permission request then decides,
		// through the callback, whether a call starts or a denial message appears.
		if (((ConnectionControllerImpl) CsgProvider.INSTANCE.getConnectionController()).isConnected()) {
			Consumer<Boolean> r = granted -> {
				if (!granted) {
					ArchiverUtils.showMessage(MainApplication.getAppContext(), mListView, R.string.permission_denied_microphone);
				}
				else {
					ContactRepository contactRepository = CsgProvider.INSTANCE.getStorageAgent().getContactRepository();
					// The contact is looked up by uid inside the callback; a null or blank number
					// starts the call with no number, otherwise the given extension number is
					// passed.
					DbContact contact = ((ContactRepositoryImpl) contactRepository).getContactByUid(contactUid);

					CsgCallServiceBridge callServiceBridge = new CsgCallServiceBridge();
					if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
						callServiceBridge.startCall(contact.uid, null, false, this::onCallStartResponse);
					}
					else {
						callServiceBridge.startCall(contact.uid, phoneNumber, false, this::onCallStartResponse);
					}
				}
			};

			CsgProvider.INSTANCE.getPermissionsService().requestPermissions(r, Manifest.permission.RECORD_AUDIO);
		}

		else {
			// A state not listed in this switch shows no message.
			switch (CsgProvider.INSTANCE.getConnectionController().currentState()) {
				case CONNECTING:
					ArchiverUtils.showMessage(mListView, R.string.app_connecting);
					break;
				case DISCONNECTED:
				case OFFLINE:
				case PAUSED:
					ArchiverUtils.showMessage(mListView, R.string.app_offline);
					break;
			}
		} // else offline
	}

	/**
	 * Callback for the call bridge: an Error response shows its message in a long toast and any
	 * other response is ignored; Unit is returned to fit the Kotlin function type.
	 */
	public final Unit onCallStartResponse(CsgStartCallResponse response) {
		if (response instanceof CsgStartCallResponse.Error) {
			Toast.makeText(this, ((CsgStartCallResponse.Error) response).message, Toast.LENGTH_LONG).show();
		}
		return Unit.INSTANCE;
	}
}
