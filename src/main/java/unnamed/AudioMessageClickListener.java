/*
 * Click handler for an audio message item. It uses the index fixed at construction to pick one of
 * three callbacks on a CsgMessagingItemListeners and passes that callback the stored
 * CsgAudioMessageDTO. target and item are untyped fields that are cast only at click time, so a
 * wrong type shows up only when the view is clicked.
 */
package unnamed;

import android.view.View;

import com.soltavia.csg4.modules.messaging.CsgMessagingItemListeners;
import com.soltavia.csg4.services.messaging.dto.CsgAudioMessageDTO;

public final class AudioMessageClickListener implements View.OnClickListener {
    public final int index;
    public final Object target;
    public final Object item;

    @Override
    public final void onClick(View view) {
        int index = this.index;
        // 0 (the play button) goes to onAudioClick, 1 to onBackgroundClick, 2 to onAttachmentClick.
        switch (index) {
            case 0:
                ((CsgMessagingItemListeners)target).onAudioClick.invoke((CsgAudioMessageDTO) item);
                break;
            case 1:
                ((CsgMessagingItemListeners)target).onBackgroundClick.invoke((CsgAudioMessageDTO) item);
                break;
            case 2:
                ((CsgMessagingItemListeners)target).onAttachmentClick.invoke((CsgAudioMessageDTO) item);
                break;
            default:
                // Any index outside 0 to 2 throws NullPointerException on click.
                throw null;
        }
    }

    public AudioMessageClickListener(int index, Object target, Object item) {
        this.index = index;
        this.target = target;
        this.item = item;
    }
}
