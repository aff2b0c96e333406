/*
 * ButterKnife view binding for CreateGroupFragment. It puts the required group-name EditText into
 * groupNameEdit and calls onClickAddMembers when the add-members button is clicked. ButterKnife's
 * required-view lookups throw if a view is missing from the layout. unbind releases nothing.
 */
package com.prireto.sc3.fragments;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cellcrypt.voicecypherultra.R;

public class CreateGroupFragment_ViewBinding implements Unbinder {
    public CreateGroupFragment_ViewBinding(final CreateGroupFragment target, View view) {
        target.groupNameEdit = Utils.findRequiredViewAsType(view, R.id.group_name_edit,
                "field 'groupNameEdit'", EditText.class);
        Utils.findRequiredView(view, R.id.add_members_button,
                "method 'onClickAddMembers'").setOnClickListener(
                        new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickAddMembers();
            }
        });
    }

    @Override
    public void unbind() {
    }
}
