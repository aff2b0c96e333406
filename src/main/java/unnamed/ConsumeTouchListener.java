/*
 * Touch listener that swallows every touch. Both valid indexes return true, which tells Android
 * the event was handled, so the view's own touch handling is skipped. CONSUME_TOUCH (0) and
 * CONSUME_TOUCH_ALT (1) are shared instances built in the static block and differ only by index.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

public final class ConsumeTouchListener implements View.OnTouchListener {
    public static final ConsumeTouchListener CONSUME_TOUCH_ALT;
    public static final ConsumeTouchListener CONSUME_TOUCH;
    public final int index;

    public ConsumeTouchListener(int index) {
       this.index = index;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        boolean consumed = false;
        switch(this.index) {
            case 0:
                consumed = true;
                break;
            case 1:
                consumed = true;
                break;
            default:
                // Other indexes throw NullPointerException.
                throw null;
        }

        return consumed;
    }

    static {
        CONSUME_TOUCH_ALT = new ConsumeTouchListener(1);
        CONSUME_TOUCH = new ConsumeTouchListener(0);
    }

}
