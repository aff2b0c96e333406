package com.prireto.sc3.activities;

import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.cellcrypt.voicecypherultra.R;
import com.prireto.sc3.fragments.ProfilePictureFragment;

/**
 * A Profile picture view Activity
 *
 */
public class ProfilePictureActivity extends BaseActivity
{
    /**
     * Creates the activity
     *
     * @param savedInstanceState activity creation bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set the status bar background color to black
        getWindow().setStatusBarColor(Color.BLACK);

        //Set the content view
        setContentView(R.layout.activity_layout_dark);

        // On recreation the fragment manager restores the fragment it already holds, and adding
        // another would stack a duplicate.
        if (savedInstanceState != null)
            return;

        //Check if view has fragment
        if (findViewById(R.id.fragment) != null)
        {
            // Only layouts with an R.id.fragment container get the fragment; otherwise the screen
            // stays empty.
            ProfilePictureFragment fragment = new ProfilePictureFragment();

            //Transfer remote params to fragment
            fragment.setArguments(getIntent().getExtras());

            //Get transaction and add fragment
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment, fragment);
            transaction.commit();
        }
    }
}
