/*
 * Stand-in for material-stepper (com.stepstone.stepper), which no registry here serves: the
 * members the app calls, showing one step fragment at a time in the layout through the
 * adapter's FragmentManager (AndroidX fragments).
 */
package com.stepstone.stepper.adapter;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.stepstone.stepper.Step;

/** Gives the stepper its steps, each a Fragment, shown through this FragmentManager. */
public abstract class AbstractFragmentStepAdapter {
    protected final FragmentManager fragmentManager;
    protected final Context context;

    public AbstractFragmentStepAdapter(FragmentManager fm, Context context) {
        this.fragmentManager = fm;
        this.context = context;
    }

    /** The step fragment at this position. */
    public abstract Step createStep(int position);

    public abstract int getCount();

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }
}
