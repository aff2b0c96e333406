/*
 * Click handler for a conversation list row that reads the stored CsgConversation's contactId and
 * passes it to a listener on the CsgConversationsViewHolder. Indexes 0 and 1 both go to
 * conversationListener, and index 2 goes to profileListener. The fields are untyped and cast at
 * click time.
 */
package unnamed;

import android.view.View;

import com.soltavia.csg4.modules.conversations.CsgConversationsViewHolder;
import com.soltavia.csg4.services.conversation.CsgConversation;

public final class ConversationClickListener implements View.OnClickListener {
    public final Object target;
    public final int index;
    public final Object item;

    @Override
    public final void onClick(View view) {
        int index = this.index;
        switch (index) {
            case 0:
                ((CsgConversationsViewHolder) this.target).conversationListener.invoke(((CsgConversation) this.item).contactId);
                break;
            case 1:
                ((CsgConversationsViewHolder) this.target).conversationListener.invoke(((CsgConversation) this.item).contactId);
                break;
            case 2:
                ((CsgConversationsViewHolder) this.target).profileListener.invoke(((CsgConversation) this.item).contactId);
                break;
            default:
                // Other indexes throw NullPointerException.
                throw null;
        }
    }

    /**
     * The constructor takes index first, even though target is declared first among the fields.
     */
    public ConversationClickListener(int index, Object target, Object item) {
        this.index = index;
        this.target = target;
        this.item = item;
    }
}
