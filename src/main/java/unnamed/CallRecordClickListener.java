/*
 * Click handler for a call history row. Both valid indexes pass the stored CsgCallRecord's
 * contactId to the view holder's profileListener, so index 0 and index 1 behave the same; target
 * and item are cast only when the click arrives.
 */
package unnamed;

import android.view.View;

import com.soltavia.csg4.modules.call_history.CsgCallHistoryViewHolder;
import com.soltavia.csg4.services.call.CsgCallRecord;

public final class CallRecordClickListener implements View.OnClickListener {
    public final int index;
    public final Object target;
    public final Object item;

    @Override
    public final void onClick(View view) {
        int index = this.index;
        switch (index) {
            case 0:
                ((CsgCallHistoryViewHolder) this.target).profileListener.invoke(((CsgCallRecord) item).contactId);
                break;
            case 1:
                ((CsgCallHistoryViewHolder) this.target).profileListener.invoke(((CsgCallRecord) item).contactId);
                break;
            default:
                // Any other index throws NullPointerException.
                throw null;
        }
    }

    public CallRecordClickListener(int index, Object target, Object item) {
        this.index = index;
        this.target = target;
        this.item = item;
    }
}
