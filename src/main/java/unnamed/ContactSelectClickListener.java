/*
 * Click handler for a contact selection row. Index 0 passes the stored CsgContactSelect to the
 * view holder's primaryClickListener, and index 1 passes it to secondaryClickListener. The whole
 * item is passed, not just an id, and target and item are cast only on click.
 */
package unnamed;

import android.view.View;

import com.soltavia.csg4.modules.contact_select.CsgContactSelect;
import com.soltavia.csg4.modules.contact_select.CsgContactSelectViewHolder;

public final class ContactSelectClickListener implements View.OnClickListener {
    public final int index;
    public final Object target;
    public final Object item;

    @Override
    public final void onClick(View view) {
        int index = this.index;
        switch (index) {
            case 0:
                ((CsgContactSelectViewHolder) target).primaryClickListener.invoke((CsgContactSelect) item);
                break;
            case 1:
                ((CsgContactSelectViewHolder) target).secondaryClickListener.invoke((CsgContactSelect) item);
                break;
            default:
                // Other indexes throw NullPointerException.
                throw null;
        }
    }

    public ContactSelectClickListener(int index, Object target, Object item) {
        this.index = index;
        this.target = target;
        this.item = item;
    }
}
