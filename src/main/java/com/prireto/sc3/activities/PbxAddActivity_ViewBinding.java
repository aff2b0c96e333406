/*
 * Binding class that ButterKnife finds by its PbxAddActivity_ViewBinding name when PbxAddActivity
 * calls ButterKnife.bind, filling the activity's four view fields from its view tree by id. Each
 * lookup is required, so a layout lacking one of these ids fails at bind time with an error naming
 * the field.
 */
package com.prireto.sc3.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cellcrypt.voicecypherultra.R;

public class PbxAddActivity_ViewBinding implements Unbinder {

	public PbxAddActivity_ViewBinding(final PbxAddActivity activity, final View source) {

		activity.mEditTextName = Utils.findRequiredViewAsType(source, R.id.edit_text_pbx_add_name,
				"field 'mEditTextName'", EditText.class);

		activity.mEditTextExtension = Utils.findRequiredViewAsType(source, R.id.edit_text_pbx_add_extension,
				"field 'mEditTextExtension'", EditText.class);

		activity.mButtonAddExtension = Utils.findRequiredViewAsType(source, R.id.button_add_pbx_action,
				"field 'mButtonAddExtension'", Button.class);

		activity.pbxLayout = Utils.findRequiredViewAsType(source, R.id.pbx_layout,
				"field 'pbxLayout'", RelativeLayout.class);

	}

	/**
	 * Has nothing to release; the bound fields stay assigned.
	 */
	@Override
	public void unbind() {
	}
}
