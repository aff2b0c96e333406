/*
 * Click handler for the call screen's dialpad. Each index maps one button to an action on the
 * CsgCallActivity held in target. Most indexes send a single key string to the activity's call
 * presenter through onDialpadKey. Index 4 instead toggles the video flag in the presenter's
 * CsgCallParameters and asks the observing activity to refresh dialpad visibility. The index is
 * fixed at construction, so each button needs its own object.
 */
package unnamed;

import android.view.View;

import com.soltavia.csg4.modules.base.CsgObserver;
import com.soltavia.csg4.modules.call.CsgCallActivity;
import com.soltavia.csg4.modules.call.CsgCallParameters;

public final class CallKeypadClickListener implements View.OnClickListener {
    public final int index;
    public final Object target;

    @Override
    public final void onClick(View it) {
         int index = this.index;
         switch (index) {
            case 0:
                // Indexes 0 to 3 give 9, 0, * and #, and indexes 5 to 12 give 1 to 8; for example,
                // index 7 sends "3".
                CsgCallActivity.getCallPresenter((CsgCallActivity)target).onDialpadKey("9");
                break;
            case 1:
                CsgCallActivity.getCallPresenter((CsgCallActivity)target).onDialpadKey("0");
                break;
            case 2:
                CsgCallActivity.getCallPresenter((CsgCallActivity)target).onDialpadKey("*");
                break;
            case 3:
                CsgCallActivity.getCallPresenter((CsgCallActivity)target).onDialpadKey("#");
                break;
            case 4:
                CsgCallParameters cgp = CsgCallActivity.getCallPresenter((CsgCallActivity)target).getParameters();
                // XOR with true flips the flag, so false becomes true and true becomes false.
                boolean toggled = (cgp.isVideoEnabled ^ true);
                cgp.isVideoEnabled = toggled;
                // isActive takes the new video state, so both flags agree after every toggle.
                cgp.isActive = cgp.isVideoEnabled;
                CsgObserver observer = (CsgObserver)cgp.getObserver();
                // Only an observer that is a CsgCallActivity gets the update; any other observer,
                // or none, skips the refresh.
                if (!(observer instanceof CsgCallActivity)) {
                    observer = null;
                }

                CsgCallActivity activity = (CsgCallActivity)observer;
                if (activity != null) {
                    activity.updateDialpadVisibility(cgp);
                }
                break;
            case 5:
                CsgCallActivity.getCallPresenter((CsgCallActivity)target).onDialpadKey("1");
                break;
            case 6:
                CsgCallActivity.getCallPresenter((CsgCallActivity)target).onDialpadKey("2");
                break;
            case 7:
                CsgCallActivity.getCallPresenter((CsgCallActivity)target).onDialpadKey("3");
                break;
            case 8:
                CsgCallActivity.getCallPresenter((CsgCallActivity)target).onDialpadKey("4");
                break;
            case 9:
                CsgCallActivity.getCallPresenter((CsgCallActivity)target).onDialpadKey("5");
                break;
            case 10:
                CsgCallActivity.getCallPresenter((CsgCallActivity)target).onDialpadKey("6");
                break;
            case 11:
                CsgCallActivity.getCallPresenter((CsgCallActivity)target).onDialpadKey("7");
                break;
            case 12:
                CsgCallActivity.getCallPresenter((CsgCallActivity)target).onDialpadKey("8");
                break;
            default:
                // Indexes outside 0 to 12 throw NullPointerException.
                throw null;
         }
    }

    public CallKeypadClickListener(int index, Object target) {
        this.index = index;
        this.target = target;
    }
}
