/*
 * Shows motion actions as a two-column card grid below a head view whose tag selector filters the
 * list. The fragment owns one mutable list that the grid adapter reads and the head view rewrites.
 * The adapter is wrapped so that the head view and a blank tail row scroll with the cards.
 * onCreateView sets up the wrapper and its span sizes, onStart attaches them to the list once per
 * view and refreshes the head view, and onDestroyView detaches them. Each refresh passes an empty
 * tag set, which resets the grid to every action whose collectionId is 0.
 */
package com.lanvilio.app.fragments

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.motionAction.MotionAction
import com.lanvilio.app.fragments.motionFragmentPart.ExerciseAndCollectionView
import com.lanvilio.app.fragments.motionFragmentPart.MotionShowActivity
import com.lanvilio.app.fragments.motionFragmentPart.SelectMotionTagView
import com.lanvilio.app.fragments.motionFragmentPart.ShowMotionCardView
import com.lanvilio.app.util.dp2px
import com.lanvilio.app.view.ListView

class MotionFragment : Fragment() {

    /**
     * Filled only by the head view's tag callback. The adapter holds this same list object, so a
     * change shows once notifyDataSetChanged is called.
     */
    private val dataList = mutableListOf<MotionAction>()
    private val dataListAdapter = Adapter(dataList)
    private val layoutManager by lazy { GridLayoutManager(context, 2) }

    /**
     * Built on first use in onCreateView. It keeps references to the list and the adapter so its
     * tag filter can replace the cards.
     */
    private val headView:MotionHeadView by lazy{
        MotionHeadView(requireActivity()).apply {
            setDataList(dataList,dataListAdapter)
        }
    }
    private val headAndTailViewAdapter = ListView.HeadAndTailViewAdapter(dataListAdapter)

    override fun onCreateView(
        inflater: LayoutInflater,container: ViewGroup?, savedInstanceState: Bundle?): View? {

        headAndTailViewAdapter.addHeadView(headView)
        // Empty 64dp tail row that leaves blank space after the last card, added once per fragment
        // instance: a view created again finds it already there.
        if (headAndTailViewAdapter.mTailViewList.isEmpty()) headAndTailViewAdapter.addTailView(FrameLayout(requireContext()).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(64)) })
        // Span counts for the two-column grid are taken from the wrapper adapter rather than set
        // here.
        layoutManager.spanSizeLookup = headAndTailViewAdapter.getSpanSizeLookup(layoutManager)

        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs every time the fragment becomes visible; the flag attaches the layout
        // manager and adapter only once per view (onDestroyView clears it).
        if (!isStart) {
            requireView().findViewById<ListView>(R.id.listView).layoutManager = layoutManager
            requireView().findViewById<ListView>(R.id.listView).adapter = headAndTailViewAdapter
            isStart = true
        }

        // Runs on every start, so the cards are rebuilt from current data each time the fragment
        // is shown.
        headView.dataToView()
    }

    private var isStart = false

    /**
     * The old list lets the shared layout manager, adapter and head view go, so a view created
     * again (e.g. back from the back stack) gets them in onStart.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<ListView>(R.id.listView).apply { adapter = null; layoutManager = null }
        isStart = false
    }

    /**
     * Declared over List<Any> but given the fragment's MotionAction list, which the click handler
     * relies on when it casts an item.
     */
    inner class Adapter(private val list: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val item: ShowMotionCardView = view.findViewById(R.id.item)
            val fr: FrameLayout = view.findViewById(R.id.fr)
        }

        override fun getItemCount() = list.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

            // 加载布局文件R.layout.list_item_motion_info_2
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_motion_info_2, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ViewHolder) {

                holder.item.dataToView(list[position])
                holder.item.setOnClickListener {

                    // This cast succeeds only when the host activity is a BaseActivity.
                    MotionShowActivity.startActivity(this@MotionFragment.activity as BaseActivity, list[position] as MotionAction)

                }

                // Even positions get 4dp of padding on the left and odd positions get 4dp on the
                // right, so the two columns are padded on opposite sides.
                if (position%2==0)holder.fr.setPadding(dp2px(4),0,0,0)
                else holder.fr.setPadding(0,dp2px(0),dp2px(4),0)
            }

        }
    }

    class MotionHeadView : FrameLayout {

        private var dataList: MutableList<MotionAction>? = null
        private var dataListAdapter: Adapter? = null
        fun setDataList(dataList: MutableList<MotionAction>, dataListAdapter: Adapter) {
            this.dataList = dataList
            this.dataListAdapter = dataListAdapter
        }

        constructor(context: Context) : super(context) { init(context) }
        constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(context) }
        constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
            init(context)
        }

        private fun init(context: Context) {

            inflate(context, R.layout.view_motion_head, this)
            initView()
        }

        private fun initView() {

            // The callback receives the selected tags. With tags {A}, an action whose collectionId
            // is 0 and that has A in exercisePart or aims is kept. One with collectionId 2 is
            // dropped even if it matches.
            findViewById<SelectMotionTagView>(R.id.selectMotionTagView).setOnChange {


                dataList?.clear()
                dataList?.addAll(
                    MotionAction
                        .getAllInstance()
                        .filter { motion ->

                            motion.collectionId == 0 && it.any { tag ->

                                motion.exercisePart.contains(tag) || motion.aims.contains(tag)
                            }
                        })
                // An empty tag set matches nothing in the filter above, so this adds all actions
                // with collectionId 0 instead.
                if (it.isEmpty()) dataList?.addAll(MotionAction.getAllInstance().filter { m -> m.collectionId == 0 })
                dataListAdapter?.notifyDataSetChanged()
                // Makes the lambda return Unit explicitly, since the safe call above would
                // otherwise yield Unit?.
                Unit
            }

        }

        fun dataToView() {

            findViewById<ExerciseAndCollectionView>(R.id.exerciseAndCollectionView).dataToView()
            // Calls the tag callback directly with no tags, which resets the grid to the
            // unfiltered list. The call is skipped if no callback is set.
            findViewById<SelectMotionTagView>(R.id.selectMotionTagView)?.func?.invoke(linkedSetOf())

        }
    }
}
