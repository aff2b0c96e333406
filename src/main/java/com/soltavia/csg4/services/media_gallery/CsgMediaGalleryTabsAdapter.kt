/*
 * Pages a fixed list of gallery fragments as tabs and titles each tab by its position.
 */
package com.soltavia.csg4.services.media_gallery

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class CsgMediaGalleryTabsAdapter(fm: FragmentManager, var fragments: List<Fragment>) :
        FragmentPagerAdapter(fm) {
    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Titles depend on position alone, so the fragments list must be in the order media, docs,
        // audio. Index 2 and every index after it read "Audio".
        return if (position == 0) "Media" else if (position == 1) "Docs" else "Audio"
    }
}
