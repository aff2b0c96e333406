/*
 * Base class for the app's screens: it builds the layout, creates a presenter, binds its
 * parameters to the views, and forwards lifecycle, permission, save/restore and activity-result
 * events to it. onCreate fixes the order: layout, presenter, toolbar, views, binding, attach, the
 * presenter's create hook, and then an initial connection status. If the presenter cannot be
 * created, the activity finishes and initialized stays false, so onPause, onResume and onDestroy
 * skip their presenter calls. A connection listener keeps the toolbar subtitle showing the
 * connection state.
 */
package com.soltavia.csg4.modules.base

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.modules.call.CsgCallBanner
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.permission.CsgPermissionsService
import com.soltavia.csg4.services.signalling.CsgConnectionState
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.utils.CsgApplicationUtils
import com.soltavia.csg4.utils.CsgUtils
import com.prireto.sc3.MainApplication
import org.koin.core.KoinComponent
import org.koin.core.inject

abstract class CsgActivity<PARAMETERS_TYPE : CsgParameters<PARAMETERS_TYPE>>
    : AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback,
    CsgObserver<PARAMETERS_TYPE>, KoinComponent {
    /**
     * Set only at the very end of a successful onCreate.
     */
    private var initialized : Boolean = false
    lateinit var presenter: CsgPresenter<PARAMETERS_TYPE>
    protected abstract fun getLayoutId(): Int
    protected abstract fun createPresenter(): CsgPresenter<PARAMETERS_TYPE>
    protected abstract fun bindParameters(parameters: PARAMETERS_TYPE)

    /**
     * Kept in a field so the very same object is passed to addListener and to removeListener.
     */
    private val connectionListener = this::onConnectionChange
    private val permissionService: CsgPermissionsService by inject()
    private val callBanner: CsgCallBanner by inject()
    private var toolbar: Toolbar? = null

    protected open fun createToolbar(): Toolbar? {
        return null
    }

    protected open fun setupViews() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        MainApplication.currentActivity = this
        CsgApplicationUtils.onActivityCreated(this)
        // Application setup runs before super.onCreate, so it is done before the framework's own
        // creation work.
        CsgApplicationUtils.initialize()
        super.onCreate(savedInstanceState)
        CsgProvider.connectionController.addListener(connectionListener)
        setContentView(getLayoutId())
        try {
            presenter = createPresenter()
        } catch (e: CsgPresenterInitializationFailedException) {
            ViewGroupUtilsApi14.logDebug(this, "Cannot initialize presenter, finishing activity: ${e.message}")
            finish()
            return
        }
        toolbar = createToolbar()
        // setupViews runs after the toolbar exists and before bindParameters, so subclasses can
        // prepare the views the binding relies on.
        this.setupViews()
        this.bindParameters(presenter.getParameters())
        presenter.attach(this)
        // The create hook runs once the views observe the parameters, so what it posts is shown.
        presenter.onCreate(savedInstanceState)
        // Applies the current state once, so the subtitle is filled without waiting for the
        // listener.
        onConnectionChange(CsgProvider.connectionController.currentState())
        initialized = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skipped when onCreate ended early: presenter was never assigned, and reading it would
        // throw.
        if (initialized) {
            CsgProvider.connectionController.removeListener(connectionListener)
            presenter.detach()
            presenter.onDestroy()
        }
    }

    override fun onPause() {
        super.onPause()
        if (initialized) {
            presenter.onPause()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, results: IntArray) {
        permissionService.handlePermissionResult(requestCode, results)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        presenter.onRestoreState(savedInstanceState)
    }

    override fun onResume() {
        MainApplication.currentActivity = this
        super.onResume()
        callBanner.updateBanner(this)
        CsgApplicationUtils.onActivityResumed(this)
        if (initialized) {
            // onViewReady runs on every resume, not only the first one.
            presenter.onViewReady()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The presenter writes its state into the bundle before the framework saves it.
        presenter.onSaveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without an Intent reaches onStateChanged with only the request and result
        // codes; a result with data goes to onActivityResult.
        if (data == null) {
            presenter.onStateChanged(requestCode, resultCode)
        } else {
            presenter.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onChanged(params: PARAMETERS_TYPE) {
        onParametersChanged(params)
    }

    /** Shows the parameters the presenter has changed. */
    protected open fun onParametersChanged(parameters: PARAMETERS_TYPE) {
    }

    protected fun onConnectionChange(connectionState: CsgConnectionState) {
        // Switches to the UI thread whichever thread reports the change. The subtitle stays
        // unchanged until the registration-complete flag is set, and nothing happens when there is
        // no toolbar.
        runOnUiThread {
            if (GlobalStorage.getBoolean(GlobalKey.IS_REGISTER_COMPLETE))
                toolbar?.subtitle = CsgUtils.connectionStatusText(connectionState)
        }
    }
}
