/*
 * Shows a two-tab screen whose pages list recorded motion actions and motion action collections.
 * onCreate puts a Pager into the ViewPager2 and ties it to the TabLayout through
 * TabLayoutMediator, whose labels follow the same positions 0 and 1 that createFragment uses. Each
 * page is a ShowMotionFragment that reloads its list in onStart and fills a RecyclerView through
 * its inner Adapter. Tapping a card opens MotionShowActivity for a single action or
 * MotionCollectionShowActivity for a collection.
 */
package com.lanvilio.app.fragments.motionFragmentPart

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.motionAction.MotionAction
import com.lanvilio.app.data.dataClass.motionAction.MotionActionCollection
import com.lanvilio.app.data.dataClass.motionAction.MotionActionRecording
import com.lanvilio.app.view.TitleView

class SeeMoreActivity : BaseActivity() {
    companion object {
        /**
         * Passes no extras, because each page loads all of its own data when it starts.
         */
        fun startActivity(activity: BaseActivity) {
            activity.startActivity(Intent(activity, SeeMoreActivity::class.java))
        }
    }

    /**
     * Position 0 is built with isRecordingPage true and shows recorded actions; position 1 shows
     * collections.
     */
    class Pager(private val activity: BaseActivity) : FragmentStateAdapter(activity) {
        class ShowMotionFragment(act: BaseActivity, private val isRecordingPage: Boolean) : Fragment() {

            companion object {
                lateinit var activity: BaseActivity

                /**
                 * These flags live in the companion and are shared by every page instance; onStart
                 * rewrites both from its own isRecordingPage before reading them.
                 */
                var isMotionActionRecording = false
                var isMotionActionCollection = false
            }

            /**
             * Writes act into the companion, so that field holds whichever activity built the
             * latest instance.
             */
            init {
                Companion.activity = act
            }

            /**
             * Holds MotionAction and MotionActionCollection items together as Any; the Adapter
             * reads this same list, so refilling it and calling notifyDataSetChanged is enough to
             * redraw.
             */
            private val list = mutableListOf<Any>()
            private val listAdapter = Adapter(list)

            override fun onCreateView(
                inflater: LayoutInflater, container: ViewGroup?,
                savedInstanceState: Bundle?
            ): View? {
                // Inflate the layout for this fragment
                return inflater.inflate(R.layout.pager_fragment_motion_show, container, false)
            }

            /**
             * Reloads on every start, so coming back from a detail screen shows the current data;
             * the layout manager and adapter are also set again each time.
             */
            override fun onStart() {
                super.onStart()

                isMotionActionRecording = false
                isMotionActionCollection = false
                if (isRecordingPage) {
                    isMotionActionRecording = true
                } else {
                    isMotionActionCollection = true
                }

                requireView().findViewById<RecyclerView>(R.id.listView).layoutManager =
                    LinearLayoutManager(context)
                requireView().findViewById<RecyclerView>(R.id.listView).adapter = listAdapter
                // Clearing first stops each restart from appending a second copy of the items.
                list.clear()
                // 获取数据
                // Only one of these two branches runs per onStart, because the flags were set
                // exclusively just above.
                if (isMotionActionRecording) {
                    list.addAll(MotionActionRecording.getAllMotionAction())
                }
                if (isMotionActionCollection) {
                    list.addAll(MotionActionCollection.getAllInstance())
                }
                listAdapter.notifyDataSetChanged()
                // An empty result hides the list completely (GONE) rather than showing an empty
                // RecyclerView.
                requireView().findViewById<RecyclerView>(R.id.listView).visibility =
                    if (list.isEmpty()) View.GONE
                    else View.VISIBLE
            }

            private inner class Adapter(private val list: List<Any>) :
                RecyclerView.Adapter<Adapter.ViewHolder>() {
                inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
                    val item = view.findViewById<ShowMotionCardView>(R.id.item)
                    val fr = view.findViewById<FrameLayout>(R.id.fr)
                }

                override fun getItemCount() = list.size
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                    return ViewHolder(
                        LayoutInflater.from(parent.context).inflate(
                            R.layout.list_item_motion_info_2,
                            parent,
                            false
                        )
                    )
                }

                /**
                 * Items of any other type still go to dataToView, which hides the card, and this
                 * method sets no click listener for them.
                 */
                override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                    val data = list[position]
                    holder.item.dataToView(data)
                    if (data is MotionAction) {
                        holder.fr.setOnClickListener {
                            MotionShowActivity.startActivity(
                                activity = activity as BaseActivity,
                                motionAction = data
                            )
                        }
                    } else if (data is MotionActionCollection) {
                        holder.fr.setOnClickListener {
                            MotionCollectionShowActivity.startActivity(
                                activity = activity as BaseActivity,
                                mac = data
                            )
                        }
                    }
                }
            }
        }

        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment {
            // Any position other than 0 or 1 throws, which cannot happen while getItemCount
            // returns 2.
            return when (position) {
                0 -> ShowMotionFragment(activity, true)
                1 -> ShowMotionFragment(activity, false)
                else -> throw Exception("错误:" + position)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_see_more)
        val titleView = findViewById<TitleView>(R.id.titleView)
        titleView.setFinishClickListener(activity = this)
        // Set the adapter before attach, since the mediator builds its tabs from the adapter's
        // item count.
        findViewById<ViewPager2>(R.id.viewPager).adapter = Pager(this)
        TabLayoutMediator(
            findViewById(R.id.tabLayout),
            findViewById(R.id.viewPager)
        ) { tab, position ->
            tab.text = when (position) {
                // Position 0 labels the recorded-actions page and position 1 labels the
                // collections page, matching createFragment.
                0 -> "最近查看"
                1 -> "我的合集"
                else -> throw Exception("不可能的错误: " + position)
            }
        }.attach()
    }

}
