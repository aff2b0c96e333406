/*
 * Forwards a long press to the holder's itemLongClickListener with the stored contact, and returns
 * true so the press counts as consumed. Kinds 0 and 1 run identical code; any other kind throws
 * NullPointerException when a press arrives.
 */
package unnamed;

import android.view.View;

import com.soltavia.csg4.modules.contacts.CsgContactItem;
import com.soltavia.csg4.modules.contacts.CsgContactsViewHolder;

public final class ContactLongClickListener
  implements View.OnLongClickListener
{
  /**
   * Held as Object and cast to CsgContactItem only at press time.
   */
  public final Object contact;
  public final Object holder;
  public final int kind;
  
  public ContactLongClickListener(int kind, Object holder, Object contact)
  {
    this.kind = kind;
    this.holder = holder;
    this.contact = contact;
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
      ((CsgContactsViewHolder)holder).itemLongClickListener.invoke((CsgContactItem)contact);
      return true;
    }
    ((CsgContactsViewHolder)holder).itemLongClickListener.invoke((CsgContactItem)contact);
    return true;
  }
}
