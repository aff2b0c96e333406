/*
 * Common base for the app's activities: it records itself as the application's current activity,
 * tracks a paused flag, and sets up the toolbar for whichever BaseFragment is attached. Its
 * connection-state listener is added to the connection controller on post-resume once registration
 * is complete and removed on destroy; each change pushes the controller's current state into a
 * lazily built ToolbarController on the UI thread.
 */
package com.prireto.sc3.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.cellcrypt.voicecypherultra.R;
import com.soltavia.csg4.modules.call.CsgCallBanner;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.connection.ConnectionControllerImpl;
import com.soltavia.csg4.services.connection.CsgConnectionController;
import com.soltavia.csg4.services.permission.CsgPermissionsService;
import com.soltavia.csg4.services.signalling.CsgConnectionState;
import com.soltavia.csg4.storage.GlobalKey;
import com.soltavia.csg4.storage.GlobalStorage;
import com.soltavia.csg4.utils.CsgApplicationUtils;
import app.signalling.listener.ConnectionStateListener;
import com.prireto.sc3.Kotlin1Listener;
import com.prireto.sc3.MainApplication;
import com.prireto.sc3.controller.ToolbarController;
import com.prireto.sc3.eventbus.events.rtstack.OnCallRestrictedEvent;
import com.prireto.sc3.fragments.BaseFragment;
import com.prireto.sc3.utils.Utils;

public class BaseActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	public CsgPermissionsService permissionsService;

	public Toolbar toolbar;
	public ToolbarController toolbarController;
	public Fragment currentFragment;

	public boolean paused = false;
	public CsgCallBanner callBanner;
	public Kotlin1Listener<CsgConnectionState> connectionListener;

	/**
	 * Runs before onCreate: it takes the permissions service and call banner from the provider
	 * singleton and builds the connection listener bound to this activity.
	 */
	public BaseActivity() {
		permissionsService = CsgProvider.INSTANCE.getPermissionsService();
		callBanner = CsgProvider.INSTANCE.callBannerDelegate.getValue();
		connectionListener = new ConnectionStateListener(this);
	}
	public void onConnectionStateChanged(CsgConnectionState state) {
		refreshConnectionState();
	}

	/**
	 * A fragment attached before setContentView finds no toolbar and is only recorded;
	 * setContentView then repeats this toolbar setup for it, so the result is the same whichever
	 * happens first.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		currentFragment = fragment;

		if (toolbar == null) {
			return;
		}

        if (currentFragment instanceof BaseFragment) {
			final BaseFragment baseFragment = (BaseFragment) currentFragment;
        	if (baseFragment.shouldShowToolbar()) {
				toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white);
				baseFragment.setupToolbar(toolbar);
			}
        }
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		// Connection updates are wanted only after registration has completed, as recorded in
		// global storage.
		if (GlobalStorage.INSTANCE.getBoolean(GlobalKey.IS_REGISTER_COMPLETE)) {
			registerConnectionListener();
		}
	}

	@Override
	public void onBackPressed() {
		// Back presses are dropped while finishing or between onPause and the next onResume, so no
		// navigation starts on an activity leaving the foreground.
		if (this.isFinishing() || isPaused()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here and again in onResume so the application-wide reference follows the activity
        // that most recently came forward.
        MainApplication.currentActivity = this;
		CsgApplicationUtils.INSTANCE.onActivityCreated(this);
		CsgApplicationUtils.INSTANCE.initialize();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		CsgConnectionController  connectionController = CsgProvider.INSTANCE.getConnectionController();
		connectionController.removeListener(connectionListener);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(OnCallRestrictedEvent event) {
		CsgProvider.INSTANCE.getCallManager().handleCallRestricted(event.reason);
	}

	/**
	 * Raised before the superclass pause and cleared in onResume; isPaused and onBackPressed read
	 * it.
	 */
	@Override public void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		permissionsService.handlePermissionResult(requestCode, grantResults);
	}

	@Override
	public void onResume() {
		// Set current activity.
		MainApplication.currentActivity = this;
		super.onResume();

		paused = false;

		callBanner.updateBanner(this);

		CsgApplicationUtils.onActivityResumed(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.invalidateOptionsMenu();
	}

	@Override
	public void onStop() {
		// The shared dialog is dismissed and its static reference cleared on stop, so it does not
		// outlive this activity's visible period.
		Utils.dismissDialog();
		Utils.dialog = null;
		super.onStop();
	}

	/**
	 * Looks up the toolbar after inflating; a layout without it leaves toolbar null, which also
	 * turns off the fragment toolbar setup in onAttachFragment.
	 */
	@Override
    public void setContentView(int layoutResID) {
		getDelegate().setContentView(layoutResID);

		toolbar = (Toolbar) findViewById(R.id.action_bar_toolbar);

		if (toolbar == null) {
			return;
		}

		setSupportActionBar(toolbar);

        if (currentFragment instanceof BaseFragment) {
			final BaseFragment baseFragment = (BaseFragment) currentFragment;
        	if (baseFragment.shouldShowToolbar()) {
				toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white);
				baseFragment.setupToolbar(toolbar);
			}
        }
	}

	/**
	 * Built on first use so it wraps whatever support action bar setContentView installed.
	 */
	public ToolbarController getToolbarController() {
		if (toolbarController == null) {
			toolbarController= new ToolbarController(getSupportActionBar());
		}
		return toolbarController;
	}

	public boolean isPaused() {
		return paused;
	}

	public void registerConnectionListener() {
		CsgConnectionController  connectionController = CsgProvider.INSTANCE.getConnectionController();
		connectionController.addListener(connectionListener);
	}

    public void refreshConnectionState() {
		updateConnectionState();
    }

    public void updateConnectionState() {
        // Posted with runOnUiThread so the toolbar is changed on the UI thread whichever thread
        // reports the state; activities without an action bar skip it.
        this.runOnUiThread(() -> {

            if (this.getSupportActionBar() == null) {
                return;
            }

			CsgConnectionState connectionState = CsgProvider.INSTANCE.getConnectionController().currentState();
            getToolbarController().updateConnectionState(connectionState);

        });
    }
}
