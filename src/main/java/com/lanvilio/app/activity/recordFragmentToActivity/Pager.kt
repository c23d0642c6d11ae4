/*
 * Provides AddMotionActivity's two pages. Each is a ShowMotionProjectFragment built with the
 * activity, with true at position 0 and false at position 1.
 */
package com.lanvilio.app.activity.recordFragmentToActivity

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.lanvilio.app.base.BaseActivity

class Pager(private val activity: BaseActivity) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int {
        return 2
    }

    override fun createFragment(position: Int): Fragment {
        // The positions must line up with AddMotionActivity's tab labels. Other positions throw.
        return when (position) {
            0 -> ShowMotionProjectFragment(activity, true)
            1 -> ShowMotionProjectFragment(activity, false)
            else -> throw Exception("错误:$position")
        }
    }
}
