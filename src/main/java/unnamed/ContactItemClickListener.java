/*
 * Click handler for a contact list row that sends data from the stored CsgContactItem to one of
 * three callbacks on a CsgContactsViewHolder, picked by index. Index 0 calls profileListener, 1
 * and 2 both call conversationListener, and 3 calls infoListener. Indexes 0 to 2 pass only the
 * item's id, while 3 passes the whole item.
 */
package unnamed;

import android.view.View;

import com.soltavia.csg4.modules.contacts.CsgContactItem;
import com.soltavia.csg4.modules.contacts.CsgContactsViewHolder;

public final class ContactItemClickListener implements View.OnClickListener {
    public final int index;
    public final Object target;
    public final Object item;

    @Override
    public final void onClick(View view) {
        int index = this.index;
        switch (index) {
            case 0:
                ((CsgContactsViewHolder) target)
                        .profileListener
                        .invoke(
                                ((CsgContactItem) item).id
                        );
                break;
            case 1:
                ((CsgContactsViewHolder) target)
                        .conversationListener
                        .invoke(
                                ((CsgContactItem) item).id
                        );
                break;
            case 2:
                ((CsgContactsViewHolder) target)
                        .conversationListener
                        .invoke(
                                ((CsgContactItem) item).id
                        );
                break;
            case 3:
                ((CsgContactsViewHolder) target)
                        .infoListener
                        .invoke(
                                ((CsgContactItem) item)
                        );
                break;
            default:
                // Any index outside 0 to 3 throws NullPointerException, and it does so at click
                // time rather than at construction.
                throw null;
        }
    }

    public ContactItemClickListener(int index, Object target, Object item) {
        this.index = index;
        this.target = target;
        this.item = item;
    }

}
