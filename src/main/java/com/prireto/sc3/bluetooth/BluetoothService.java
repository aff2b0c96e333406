/*
 * Tracks whether a Bluetooth headset can carry call audio as a three-value BluetoothState and
 * sends each change to subscribers of stateDispatcher. The state is set from three places: the
 * headset connection broadcast handled in onReceive, a one-shot headset profile query in
 * requestHeadsetProfile, and startSco/stopSco, which route audio through AudioManager. onReceive
 * and the profile query go through setState, which skips repeats and is overruled by the
 * provisioning and BLUETOOTH setting check. startSco and stopSco write the field directly, so they
 * dispatch no event.
 */
package com.prireto.sc3.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;
import com.prireto.sc3.MainApplication;
import com.prireto.sc3.commons.EventDispatcher;
import com.prireto.sc3.logging.Logger;

import java.util.List;

/**
 * Acts as its own BroadcastReceiver and registers itself in the constructor, so creating an
 * instance starts listening.
 */
public class BluetoothService extends BroadcastReceiver {
    public EventDispatcher<BluetoothState> stateDispatcher;
    public BluetoothState state;
    public AudioManager audioManager;


    /**
     * Starts as UNAVAILABLE until the broadcast or the profile query reports a connected headset.
     */
    public BluetoothService() {
        state = BluetoothState.UNAVAILABLE;
        stateDispatcher = new EventDispatcher<>();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        // onReceive only handles the connection-state action, so a media-button intent reaches it
        // and changes nothing.
        MainApplication.getAppContext().registerReceiver(this, intentFilter);

        // getProfileProxy reports through its listener later, so this call does not set the state
        // before the constructor returns.
        requestHeadsetProfile();

        audioManager = (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);

    }

    public void startSco() {
        // SCO is started only from PAIRED. From UNAVAILABLE or SCO_ACTIVATED the call does
        // nothing.
        if (state != BluetoothState.PAIRED) {
            return;
        }

        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        // Written directly instead of through setState, so listeners are not told and the
        // BLUETOOTH setting is not checked here.
        state = BluetoothState.SCO_ACTIVATED;
    }

    public void stopSco() {
        // Only undoes startSco. In any other state the call does nothing.
        if (state != BluetoothState.SCO_ACTIVATED) {
            return;
        }

        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        state = BluetoothState.PAIRED;
    }

    /**
     * Re-queries headsets only when provisioned and the BLUETOOTH setting is on. Otherwise it
     * forces UNAVAILABLE.
     */
    public void refreshState() {
        if (CsgProvider.INSTANCE.getUserRegistered() && PrivateStorage.INSTANCE.getBoolean(PrivateKey.BLUETOOTH)) {
            requestHeadsetProfile();
        } else {
            setState(BluetoothState.UNAVAILABLE);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED: {
                // A missing extra defaults to DISCONNECTED and so gives UNAVAILABLE. Connecting
                // and disconnecting states match neither case and are ignored.
                int newState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                switch (newState) {
                    case BluetoothHeadset.STATE_CONNECTED:
                        // A connect event while SCO is active must not demote SCO_ACTIVATED to
                        // PAIRED.
                        if (state != BluetoothState.SCO_ACTIVATED) {
                            setState(BluetoothState.PAIRED);
                        }
                        break;
                    case BluetoothHeadset.STATE_DISCONNECTED:
                        setState(BluetoothState.UNAVAILABLE);
                        break;
                }
                break;
            }
        }
    }

    public final void requestHeadsetProfile() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // On a device without Bluetooth the state is left as it is.
        if (adapter == null) {
            Logger.logMessage(BluetoothService.class.getSimpleName(), "No default bluetooth adapter found.");
            return;
        }
        adapter.getProfileProxy(MainApplication.getAppContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
                if (profile == BluetoothProfile.HEADSET) {
                    // Any connected headset gives PAIRED. If SCO was active, SCO_ACTIVATED is
                    // kept.
                    List<BluetoothDevice> devices = bluetoothProfile.getDevicesMatchingConnectionStates(new int[]{BluetoothProfile.STATE_CONNECTED});
                    setState(devices.isEmpty() ? BluetoothState.UNAVAILABLE
                            : (state == BluetoothState.SCO_ACTIVATED ? BluetoothState.SCO_ACTIVATED : BluetoothState.PAIRED));
                }
                // The proxy is closed right after the one query, so the listener does not keep the
                // profile open.
                adapter.closeProfileProxy(profile, bluetoothProfile);
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    setState(BluetoothState.UNAVAILABLE);
                }
            }
        }, BluetoothProfile.HEADSET);
    }

    public final void setState(BluetoothState state) {
        // When provisioned with the BLUETOOTH setting off, state is pinned to UNAVAILABLE and no event
        // is sent. When unprovisioned, any state is accepted.
        if (CsgProvider.INSTANCE.getUserRegistered() && !PrivateStorage.INSTANCE.getBoolean(PrivateKey.BLUETOOTH)) {
            this.state = BluetoothState.UNAVAILABLE;
            return;
        }
        // A repeat value does nothing, e.g. PAIRED then PAIRED sends one event, not two.
        if (state == this.state) {
            return;
        }
        this.state = state;
        // Subscribers get the new value only after the field is updated, so reading state inside a
        // handler sees it.
        stateDispatcher.dispatch(this.state);
    }

}
