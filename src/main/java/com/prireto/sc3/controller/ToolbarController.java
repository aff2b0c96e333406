/*
 * Wraps an ActionBar so callers can set its title and show the connection state as subtitle text.
 */
package com.prireto.sc3.controller;

import androidx.appcompat.app.ActionBar;

import com.soltavia.csg4.services.signalling.CsgConnectionState;
import com.soltavia.csg4.storage.GlobalKey;
import com.soltavia.csg4.storage.GlobalStorage;
import com.soltavia.csg4.utils.CsgUtils;

public class ToolbarController {

    public ActionBar actionBar;

    public ToolbarController(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setTitle(String title) {
        actionBar.setTitle(title);
    }

    public synchronized void updateConnectionState(final CsgConnectionState connectionState) {
        // Before registration is complete the subtitle stays as it is, so connection changes are
        // ignored until then.
        if (GlobalStorage.INSTANCE.getBoolean(GlobalKey.IS_REGISTER_COMPLETE) == false) {
            return;
        }
        actionBar.setSubtitle(CsgUtils.INSTANCE.connectionStatusText(connectionState));
    }
}
