/*
 * Stand-in for material-stepper (com.stepstone.stepper), which no registry here serves: the
 * members the app calls, showing one step fragment at a time in the layout through the
 * adapter's FragmentManager (AndroidX fragments).
 */
package com.stepstone.stepper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;

/**
 * Shows the adapter's current step fragment under a Next button (Complete on the last step), and
 * tells the listener about moves and completion.
 */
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

    public class OnNextClickedCallback {
        public void goToNextStep() {
            if (mCurrentStepPosition < adapter.getCount() - 1) {
                mCurrentStepPosition++;
                onUpdate(mCurrentStepPosition, true);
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
    private Step currentStep;
    private final Button nextButton;

    public StepperLayout(Context context) {
        this(context, null);
    }

    public StepperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getId() == View.NO_ID) {
            setId(View.generateViewId());
        }
        nextButton = new Button(context);
        nextButton.setText("Next");
        nextButton.setOnClickListener(v -> proceed());
        addView(nextButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    /** Keeps the button above the step shown. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (nextButton != null && child != nextButton) {
            nextButton.bringToFront();
        }
    }

    /** The button's tap: a blocking step decides itself whether the stepper moves on or completes. */
    void proceed() {
        if (adapter == null || currentStep == null) {
            return;
        }
        boolean last = mCurrentStepPosition == adapter.getCount() - 1;
        VerificationError error = currentStep.verifyStep();
        if (error != null) {
            currentStep.onError(error);
        } else if (currentStep instanceof BlockingStep) {
            if (last) {
                ((BlockingStep) currentStep).onCompleteClicked(new OnCompleteClickedCallback());
            } else {
                ((BlockingStep) currentStep).onNextClicked(new OnNextClickedCallback());
            }
        } else if (last) {
            new OnCompleteClickedCallback().complete();
        } else {
            new OnNextClickedCallback().goToNextStep();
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

    public void setNextButtonEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    /** Puts the step at this position in the layout. */
    public void onUpdate(int newStepPosition, boolean userTriggeredChange) {
        if (adapter == null || newStepPosition >= adapter.getCount()) {
            return;
        }
        Step step = adapter.createStep(newStepPosition);
        currentStep = step;
        nextButton.setText(newStepPosition == adapter.getCount() - 1 ? "Complete" : "Next");
        // Committed now, so that the step's view exists when it is told it is selected.
        adapter.getFragmentManager().beginTransaction().replace(getId(), (Fragment) step).commitNow();
        step.onSelected();
        if (listener != null) {
            listener.onStepSelected(newStepPosition);
        }
    }
}
