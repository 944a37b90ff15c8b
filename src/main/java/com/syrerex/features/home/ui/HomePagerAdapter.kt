/*
 * Supplies a ViewPager2 with two pages, keyed by the fixed item ids 100 and 101. Id 101 creates
 * HomeMyContentFragment and any other id creates TemplateListFragment. Stable ids keep getItemId
 * and containsItem consistent, and getFragmentAt finds a live page in the activity's fragment
 * manager through the tag built from its id.
 */
package com.syrerex.features.home.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.syrerex.features.home.ui.mycontent.HomeMyContentFragment
import com.syrerex.features.home.ui.templatelist.TemplateListFragment

class HomePagerAdapter(
    private val activity: FragmentActivity
) : FragmentStateAdapter(activity) {
    private val itemIds: ArrayList<Long> = arrayListOf(100, 101)

    override fun getItemCount(): Int {
        return itemIds.size
    }

    override fun getItemId(position: Int): Long {
        // A position outside the list falls back to the position itself, so position 5 gives id 5,
        // which containsItem rejects.
        return itemIds.getOrElse(position) { position.toLong() }
    }

    override fun containsItem(itemId: Long): Boolean {
        return itemIds.contains(itemId)
    }

    override fun createFragment(position: Int): Fragment {
        return if (getItemId(position) == 101L) HomeMyContentFragment() else TemplateListFragment()
    }

    // FragmentStateAdapter tags its fragments "f" + item id
    fun getFragmentAt(position: Int): Fragment? {
        return activity.supportFragmentManager.findFragmentByTag("f" + getItemId(position))
    }
}
