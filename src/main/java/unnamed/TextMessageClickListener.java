/*
 * Click handler for a text message item. Indexes 0 and 1 both pass the stored CsgTextMessageDTO to
 * onTextClick on the CsgMessagingItemListeners target, so the index only has to be 0 or 1. target
 * and item are cast on click.
 */
package unnamed;

import android.view.View;

import com.soltavia.csg4.modules.messaging.CsgMessagingItemListeners;
import com.soltavia.csg4.services.messaging.dto.CsgTextMessageDTO;

public final class TextMessageClickListener implements View.OnClickListener {
    public final int index;
    public final Object target;
    public final Object item;

    @Override
    public final void onClick(View view) {
        int index = this.index;
        switch (index) {
            case 0:
                ((CsgMessagingItemListeners) this.target).onTextClick.invoke((CsgTextMessageDTO) this.item);
                break;
            case 1:
                ((CsgMessagingItemListeners) this.target).onTextClick.invoke((CsgTextMessageDTO) this.item);
                break;
            default:
                // Other indexes throw NullPointerException.
                throw null;
        }
    }

    public TextMessageClickListener(int index, Object target, Object item) {
        this.index = index;
        this.target = target;
        this.item = item;
    }


}
