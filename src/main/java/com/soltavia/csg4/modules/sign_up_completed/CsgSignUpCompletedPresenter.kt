/*
 * Holds the support data taken from the starting intent and owns the single parameters object that
 * the activity and click listener share; attach gives that object its observer.
 */
package com.soltavia.csg4.modules.sign_up_completed

import android.content.Context
import com.soltavia.csg4.CsgNavigationIntents
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgSignUpCompletedPresenter(
    val context: Context,
    val verificationToken: String?,
    val supportEmail: String?,
    account: String?
) : CsgPresenter<CsgSignUpCompletedParameters>(),
    KoinComponent {
    /**
     * Resolved from Koin on first access, not at construction.
     */
    val navigationIntents: CsgNavigationIntents by inject()
    private val parameters = CsgSignUpCompletedParameters(account)

    override fun getParameters(): CsgSignUpCompletedParameters {
        return parameters
    }

    override fun attach(observer: CsgObserver<CsgSignUpCompletedParameters>) {
        parameters.observer = observer
    }
}
