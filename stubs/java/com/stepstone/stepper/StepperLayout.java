/*
 * Stand-in for material-stepper (com.stepstone.stepper), which no registry here serves: the
 * members the app calls, showing one step fragment at a time in the layout through the
 * adapter's FragmentManager (AndroidX fragments).
 */
package com.stepstone.stepper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;

/** Shows the adapter's current step fragment and tells the listener about moves and completion. */
public class StepperLayout extends FrameLayout {

    public interface StepperListener {
        void onCompleted(View completeButton);

        void onStepSelected(int newStepPosition);

        void onReturn();
    }

    public class OnCompleteClickedCallback {
        public void complete() {
            if (listener != null) {
                listener.onCompleted(StepperLayout.this);
            }
        }
    }

    public class OnBackClickedCallback {
        public void goToPrevStep() {
            if (mCurrentStepPosition <= 0) {
                if (listener != null) {
                    listener.onReturn();
                }
                return;
            }
            mCurrentStepPosition--;
            onUpdate(mCurrentStepPosition, true);
        }
    }

    public int mCurrentStepPosition;
    private AbstractFragmentStepAdapter adapter;
    private StepperListener listener;

    public StepperLayout(Context context) {
        this(context, null);
    }

    public StepperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getId() == View.NO_ID) {
            setId(View.generateViewId());
        }
    }

    public void setAdapter(AbstractFragmentStepAdapter adapter) {
        this.adapter = adapter;
        mCurrentStepPosition = 0;
        onUpdate(0, false);
    }

    public AbstractFragmentStepAdapter getAdapter() {
        return adapter;
    }

    public void setListener(StepperListener listener) {
        this.listener = listener;
    }

    public int getCurrentStepPosition() {
        return mCurrentStepPosition;
    }

    /** This stand-in shows no navigation buttons: each step moves the stepper on itself. */
    public void setNextButtonEnabled(boolean enabled) {
    }

    /** Puts the step at this position in the layout. */
    public void onUpdate(int newStepPosition, boolean userTriggeredChange) {
        if (adapter == null || newStepPosition >= adapter.getCount()) {
            return;
        }
        Step step = adapter.createStep(newStepPosition);
        adapter.getFragmentManager().beginTransaction().replace(getId(), (Fragment) step).commit();
        step.onSelected();
        if (listener != null) {
            listener.onStepSelected(newStepPosition);
        }
    }
}
