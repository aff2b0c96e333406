/*
 * Drives the create-group screen in two steps: validateGroupName either shows an error or opens
 * the contact picker, and createGroup, given the picked contact ids, turns them into group
 * members, adds the current user and asks the group manager for a closed two-way group. The view
 * must be a CreateGroupFragment, because both methods cast it to reach its activity, keyboard and
 * root view.
 */
package com.prireto.sc3.presenters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.cellcrypt.voicecypherultra.R;
import com.soltavia.csg4.modules.contact_select.CsgContactSelectActivity;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.contact.ContactServiceImpl;
import com.soltavia.csg4.services.contact.CsgContact;
import com.soltavia.csg4.services.contact.CsgContactService;
import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.prireto.sc3.fragments.CreateGroupFragment;
import com.prireto.sc3.groups.GroupDirectionEnum;
import com.prireto.sc3.groups.GroupManager;
import com.prireto.sc3.groups.GroupManagerImpl;
import com.prireto.sc3.groups.cci.requests.CciRequestFactory;
import com.prireto.sc3.groups.cci.requests.GroupMember;
import com.prireto.sc3.utils.ArchiverUtils;
import com.prireto.sc3.views.CreateGroupView;

import java.util.ArrayList;
import java.util.List;

public class CreateGroupPresenterImpl implements CreateGroupPresenter {

    public final Context context;
    public final CreateGroupView view;

    public final GroupManager groupManager;

    public CreateGroupPresenterImpl(Context context, CreateGroupView view) {
        this.context = context;
        this.view = view;
        // Taken once from the CsgProvider singleton; createGroup later casts it to
        // GroupManagerImpl.
        groupManager = CsgProvider.INSTANCE.getGroupManager();
    }

    @Override
    public void validateGroupName(String name) {
        // An empty or null name hides the keyboard and shows the validation message instead of
        // opening the picker.
        if(TextUtils.isEmpty(name)) {
            String message = context.getString(R.string.name_validation);
            CreateGroupFragment fragment = (CreateGroupFragment) view;
            ArchiverUtils.hideKeyboard(fragment.getActivity(), fragment.inputMethodManager, fragment.getView());
            ArchiverUtils.showMessage(fragment.getView(), message);
        } else {
            Intent intent = new Intent(context, CsgContactSelectActivity.class);
            // Launched from the fragment with request code 101, so the picked contacts come back
            // through that fragment's onActivityResult.
            intent.putExtra("REMOVE_GROUP_FROM_SELECT_LIST", true);
            ((Fragment)view).startActivityForResult(intent, 101);
        }
    }

    @Override
    public void createGroup(String groupName, ArrayList<CharSequence> contacts) {
        // Each id string is looked up with getContact, and each contact becomes a GroupMember of
        // its uid, outgoing id and the value 4; the two Guava views are lazy, so copying them into
        // ArrayLists runs the lookups and yields a list that accepts add.
        CsgContactService contactService = CsgProvider.INSTANCE.getContactService();

        // map the selected contacts to group members
        List<GroupMember> groupMembers = new ArrayList<GroupMember>(Collections2.transform(
                new ArrayList<>(Collections2.transform(contacts,
                        (Function<CharSequence, CsgContact>) charSequence ->
                                ((ContactServiceImpl) contactService).getContact(charSequence.toString()))),
                contact -> new GroupMember(contact.getUid(), contact.getOutgoingId(), 4)));
        // add current user as a member
        String userUid = PrivateStorage.INSTANCE.getString(PrivateKey.USER_UID);
        String outgoingId = PrivateStorage.INSTANCE.getString(PrivateKey.USER_OUTGOING_ID);
        // The current user is appended last with the value 12, so three picked contacts give four
        // members.
        groupMembers.add(new GroupMember(userUid, outgoingId, 12));

        ((GroupManagerImpl) groupManager).createGroup(groupMembers.toArray(new GroupMember[groupMembers.size()]), groupName,
                CciRequestFactory.GroupAccessibility.CLOSED_GROUP,
                GroupDirectionEnum.TWO_WAY_GROUP);
        ((CreateGroupFragment) view).getActivity().finish();
    }
}
