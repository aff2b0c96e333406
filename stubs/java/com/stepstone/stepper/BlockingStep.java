/*
 * Stand-in for material-stepper (com.stepstone.stepper), which no registry here serves: the
 * members the app calls, showing one step fragment at a time in the layout through the
 * adapter's FragmentManager (AndroidX fragments).
 */
package com.stepstone.stepper;

/** A step that decides itself when the stepper moves on or back. */
public interface BlockingStep extends Step {
    void onNextClicked(StepperLayout.OnNextClickedCallback callback);

    void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback);

    void onBackClicked(StepperLayout.OnBackClickedCallback callback);
}
