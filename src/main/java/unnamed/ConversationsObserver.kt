/*
 * One observer class for two LiveData feeds of CsgConversationsFragment, told apart by kind. Kind
 * 0 hands a PagedList of conversations to the csg_conversations list's adapter, and kind 1 scrolls
 * that list to the top.
 */
package unnamed

import androidx.lifecycle.Observer
import androidx.paging.PagedList
import androidx.recyclerview.widget.RecyclerView
import com.soltavia.csg4.modules.conversations.CsgConversationsAdapter
import com.soltavia.csg4.modules.conversations.CsgConversationsFragment
import com.prireto.sc3.R
import com.soltavia.csg4.services.conversation.CsgConversation

/**
 * Updates the conversations list from observed values
 */
class ConversationsObserver<T>(val kind: Int, val owner: Any) : Observer<T> {
    override fun onChanged(item: T) {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                item as PagedList<CsgConversation>
                owner as CsgConversationsFragment
                (owner.requireView().findViewById<RecyclerView>(R.id.csg_conversations)
                    .adapter as CsgConversationsAdapter).submitList(item)
            }
            1 -> {
                // The Boolean is only cast, not read, so true and false both scroll to position 0.
                item as Boolean
                owner as CsgConversationsFragment
                owner.requireView().findViewById<RecyclerView>(R.id.csg_conversations)
                    .scrollToPosition(0)
            }
            else -> throw NullPointerException()
        }
    }
}
