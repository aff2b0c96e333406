/*
 * Stand-in for material-stepper (com.stepstone.stepper), which no registry here serves: the
 * members the app calls, showing one step fragment at a time in the layout through the
 * adapter's FragmentManager (AndroidX fragments).
 */
package com.stepstone.stepper;

/** A page of the stepper. */
public interface Step {
    /** Null when the step may be left. */
    VerificationError verifyStep();

    /** The step has become the one shown. */
    void onSelected();

    /** verifyStep gave this error. */
    void onError(VerificationError error);
}
