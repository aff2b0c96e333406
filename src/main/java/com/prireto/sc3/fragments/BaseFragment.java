/*
 * Base for fragments that drive the host's toolbar. Each time the options menu is prepared inside
 * a BaseActivity, it takes that activity's ToolbarController, sets the title from getTitle, shows
 * the current connection state and makes the action bar visible. Subclasses supply the title,
 * their toolbar setup and whether the toolbar is shown.
 */
package com.prireto.sc3.fragments;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.connection.ConnectionControllerImpl;
import com.prireto.sc3.activities.BaseActivity;
import com.prireto.sc3.controller.ToolbarController;

abstract public class BaseFragment extends Fragment {

    public ToolbarController toolbarController;

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        FragmentActivity activity = getActivity();
        // Under any other host activity, the toolbar is left unchanged.
        if (activity instanceof BaseActivity) {
            toolbarController = ((BaseActivity) activity).getToolbarController();

            ToolbarController controller = toolbarController;
            controller.setTitle(getTitle());

            ConnectionControllerImpl connectionController =
                    (ConnectionControllerImpl) CsgProvider.INSTANCE.getConnectionController();
            controller.updateConnectionState(
                    connectionController.currentState());
            controller.actionBar
                    .show();
        }
    }

    public abstract String getTitle();

    public abstract void setupToolbar(Toolbar toolbar);

    public abstract boolean shouldShowToolbar();
}
