/*
 * Dialog button handler whose two indexes share one CsgCallRatingPresenter. Index 0 requests the
 * preferences settings screen and then dismisses, while index 1 only dismisses. Both work by
 * setting values on LiveEvent streams in the presenter's parameters rather than calling the UI
 * directly.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.soltavia.csg4.modules.call.rating.CsgCallRatingPresenter;
import com.soltavia.csg4.modules.settings.preferences.CsgPreferencesSettingsActivity;
import com.hadilq.liveevent.LiveEvent;

import kotlin.Pair;
import kotlin.Unit;

public final class CallRatingDialogClickListener implements DialogInterface.OnClickListener {
    public final int index;
    public final Object presenter;

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        int index = this.index;
        switch (index) {
            case 0:
                CsgCallRatingPresenter presenter = (CsgCallRatingPresenter) this.presenter;
                LiveEvent liveEvent = presenter.getParameters().getStartActivityEvent();
                Intent intent = new Intent(presenter.getContext(), CsgPreferencesSettingsActivity.class);
                // The Pair carries the settings intent with a null second element; the start
                // request is set before the dismiss event.
                liveEvent.setValue(new Pair(intent, null));
                ((CsgCallRatingPresenter) this.presenter).getParameters().getDismissEvent().setValue(Unit.INSTANCE);
                break;
            case 1:
                ((CsgCallRatingPresenter) this.presenter).getParameters().getDismissEvent().setValue(Unit.INSTANCE);
                break;
            default:
                // Indexes other than 0 and 1 throw NullPointerException.
                throw null;
        }
    }

    public CallRatingDialogClickListener(int index, Object presenter) {
        this.index = index;
        this.presenter = presenter;
    }
}
