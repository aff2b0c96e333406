/*
 * Long-click handler for a text message item that sends the stored CsgTextMessageDTO to the
 * target's onLongClick callback. Indexes 0 and 1 behave the same, and the fields are cast only
 * when the long press arrives.
 */
package unnamed;

import android.view.View;

import com.soltavia.csg4.modules.messaging.CsgMessagingItemListeners;
import com.soltavia.csg4.services.messaging.dto.CsgTextMessageDTO;

public final class TextMessageLongClickListener implements View.OnLongClickListener {
    public final int index;
    public final Object target;
    public final Object item;

    @Override
    public final boolean onLongClick(final View view) {
        int index = this.index;
        switch (index) {
            case 0:
                ((CsgMessagingItemListeners) this.target).onLongClick.invoke((CsgTextMessageDTO) this.item);
                break;
            case 1:
                ((CsgMessagingItemListeners) this.target).onLongClick.invoke((CsgTextMessageDTO) this.item);
                break;
            default:
                // Other indexes throw NullPointerException.
                throw null;
        }

        // Returning true marks the long press as consumed, so Android does not also fire a click
        // for it.
        return true;
    }

    public TextMessageLongClickListener(int index, Object target, Object item) {
        this.index = index;
        this.target = target;
        this.item = item;
    }
}
