/*
 * Long-click handler for an audio message item. Each valid index, 0, 1 or 2, sends the stored
 * CsgAudioMessageDTO to the same onLongClick callback on the CsgMessagingItemListeners target, so
 * the index changes nothing in the outcome as long as it is in range.
 */
package unnamed;

import android.view.View;

import com.soltavia.csg4.modules.messaging.CsgMessagingItemListeners;
import com.soltavia.csg4.services.messaging.dto.CsgAudioMessageDTO;

public final class AudioMessageLongClickListener implements View.OnLongClickListener {
    public final int index;
    public final Object target;
    public final Object item;

    @Override
    public final boolean onLongClick(final View view) {
        int index = this.index;
        switch (index) {
            case 0:
                ((CsgMessagingItemListeners) this.target).onLongClick.invoke((CsgAudioMessageDTO) this.item);
                break;
            case 1:
                ((CsgMessagingItemListeners) this.target).onLongClick.invoke((CsgAudioMessageDTO) this.item);
                break;
            case 2:
                ((CsgMessagingItemListeners) this.target).onLongClick.invoke((CsgAudioMessageDTO) this.item);
                break;
            default:
                // Indexes outside 0 to 2 throw NullPointerException.
                throw null;
        }
        // Returning true tells Android the long press was consumed, so no click is fired after it.
        return true;
    }

    public AudioMessageLongClickListener(int index, Object target, Object item) {
        this.index = index;
        this.target = target;
        this.item = item;
    }
}
