/*
 * Serves a fixed list of home-tab fragments to a FragmentPagerAdapter and forwards search queries
 * to them by position.
 */
package com.soltavia.csg4.modules.home

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.call_history.CsgCallHistoryFragment
import com.soltavia.csg4.modules.contacts.CsgContactsFragment
import com.soltavia.csg4.modules.conversations.CsgConversationsFragment
import com.prireto.sc3.MainApplication

class CsgHomeAdapter(fm: FragmentManager, var fragments: List<Fragment>) :
    FragmentPagerAdapter(fm) {

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    /**
     * Any position past 1 gets the calls title.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> MainApplication.appContext.getString(R.string.chats)
            1 -> MainApplication.appContext.getString(R.string.contacts)
            else -> MainApplication.appContext.getString(R.string.calls)
        }
    }

    /**
     * pager is a tab index. Indices 0–2 are cast to the fragment type expected there, so the list
     * order must match, and any other index is ignored. A null query means the search was closed.
     */
    fun dispatchQuery(pager: Int, query: String?) {
        when (pager) {
            0 -> {
                (fragments[pager] as CsgConversationsFragment).filterListener?.invoke(query)
            }

            1 -> {
                (fragments[pager] as CsgContactsFragment).filterListener?.invoke(query)
            }

            2 -> {
                (fragments[pager] as CsgCallHistoryFragment).filterListener?.invoke(query)
            }
        }
    }
}
