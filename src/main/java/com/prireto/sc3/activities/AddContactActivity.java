/*
 * Hosts an AddContactFragment in the shared activity layout and passes the launching intent's
 * extras to it as fragment arguments.
 */
package com.prireto.sc3.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.cellcrypt.voicecypherultra.R;
import com.prireto.sc3.fragments.AddContactFragment;

public class AddContactActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout);

		// On recreation the fragment manager restores the fragment already added, so adding
		// another here would stack a duplicate.
		if (savedInstanceState != null) { 
			 return;
		}

		if (findViewById(R.id.fragment) != null) {

		    AddContactFragment addContactFragment = new AddContactFragment();
		    addContactFragment.setArguments(getIntent().getExtras());

		    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		    transaction.add(R.id.fragment, addContactFragment);
		    transaction.commit();
		}
	}
}
