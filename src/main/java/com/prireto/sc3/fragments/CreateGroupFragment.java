/*
 * Collects a group name and then creates the group from the members chosen on another screen.
 * onClickAddMembers checks connectivity and passes the name to the presenter for validation.
 * Later, onActivityResult gets the chosen uid list and asks the presenter to create the group
 * under the stored groupName. The name is kept in a field and in the saved state so it is still
 * available when that result arrives, even if the fragment was recreated.
 */
package com.prireto.sc3.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import com.cellcrypt.voicecypherultra.R;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.connection.ConnectionControllerImpl;
import com.prireto.sc3.groups.GroupManager;
import com.prireto.sc3.presenters.CreateGroupPresenter;
import com.prireto.sc3.presenters.CreateGroupPresenterImpl;
import com.prireto.sc3.utils.ArchiverUtils;
import com.prireto.sc3.views.CreateGroupView;

import java.util.ArrayList;

public class CreateGroupFragment extends BaseFragment implements CreateGroupView {
    public EditText groupNameEdit;

    public CreateGroupPresenter presenter;
    public String groupName;
    public InputMethodManager inputMethodManager;

    @Override
    public String getTitle() {
        return getString(R.string.create_group);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_group,
                container, false);
        // ButterKnife.bind looks up CreateGroupFragment_ViewBinding, which sets groupNameEdit and
        // wires the add-members button.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter receives this fragment as its CreateGroupView.
        presenter = new CreateGroupPresenterImpl(getContext(), this);
        if (savedInstanceState != null) {
            // Restores the name so a result that arrives after recreation still has a group name
            // to use.
            groupName = savedInstanceState.getString("groupName");
        }
        setHasOptionsMenu(true);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Called through the debounced click listener set by the view binding.
     */
    public void onClickAddMembers() {
        // check connectivity
        ConnectionControllerImpl connectionController =
                (ConnectionControllerImpl) CsgProvider.INSTANCE
                        .getConnectionController();
        if (!connectionController.isConnected()) {
            ArchiverUtils.hideKeyboard(getActivity(), inputMethodManager, getView());
            ArchiverUtils.showMessage(getView(), R.string.app_offline);
            return;
        }
        // The name is stored before validation because onActivityResult reads it later.
        groupName = groupNameEdit.getText().toString();
        ((CreateGroupPresenterImpl) presenter).validateGroupName(groupName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results with request code 101 that carry CONTACT_UID_LIST are handled;
        // all others are ignored.
        if (resultCode == Activity.RESULT_OK &&
                requestCode == 101  &&
                data.hasExtra("CONTACT_UID_LIST")) {

            // Have uid list
            try {
                Bundle bundle = data.getExtras();
                ArrayList<CharSequence> uids =bundle.
                        getCharSequenceArrayList("CONTACT_UID_LIST");
                ((CreateGroupPresenterImpl) presenter).createGroup(groupName, uids);
            } catch (GroupManager.NoEcsControlUserException e) {
                ArchiverUtils.showMessage(getView(),R.string.unable_to_create_group);
            }
        }
    }

    @Override
    public void setupToolbar(Toolbar toolbar) {
        toolbar.setNavigationOnClickListener(view -> getActivity().finish());
    }

    @Override
    public boolean shouldShowToolbar() {
        return true;
    }

    /**
     * Only groupName is saved, so it is restored after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("groupName", groupName);
    }
}
