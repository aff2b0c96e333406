/*
 * Forwards a long press to the holder's itemLongClickListener, passing only the conversation's id
 * rather than the conversation object, and returns true to mark the press consumed. Kinds 0 and 1
 * run identical code; any other kind throws NullPointerException.
 */
package unnamed;

import android.view.View;

import com.soltavia.csg4.modules.conversations.CsgConversationsViewHolder;
import com.soltavia.csg4.services.conversation.CsgConversation;

public final class ConversationLongClickListener
  implements View.OnLongClickListener
{
  /**
   * Cast to CsgConversation only at press time.
   */
  public final Object conversation;
  public final Object holder;
  public final int kind;
  
  public ConversationLongClickListener(int kind, Object holder, Object conversation)
  {
    this.kind = kind;
    this.holder = holder;
    this.conversation = conversation;
  }
  
  @Override
  public final boolean onLongClick(View view)
  {
    int i = kind;
    if (i != 0)
    {
      if (i != 1) {
        throw null;
      }
      ((CsgConversationsViewHolder)holder).itemLongClickListener.invoke(((CsgConversation)conversation).id);
      return true;
    }
    ((CsgConversationsViewHolder)holder).itemLongClickListener.invoke(((CsgConversation)conversation).id);
    return true;
  }
}
