/*
 * Lists motion projects so the user can pick one and record a duration for it. Each onStart
 * reloads the shared list from MotionProject.getAllInstance() and refreshes the adapter. When
 * isOfficial is true it keeps entries whose creator_user_id is 0, otherwise it keeps the rest.
 * Tapping a row opens a two-wheel duration picker, and confirming it inserts a UserMotionRecord
 * dated by AddMotionActivity.recordCalendar and then finishes the activity.
 */
package com.lanvilio.app.activity.recordFragmentToActivity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.MotionProject
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserHistoryBodyData
import com.lanvilio.app.data.dataClass.UserMotionRecord
import com.lanvilio.app.util.roundToString
import com.lanvilio.app.view.MultipleWheelView
import kotlinx.android.synthetic.main.pager_fragment_common.view.*

class ShowMotionProjectFragment(activity: BaseActivity, private val isOfficial: Boolean) : Fragment() {

    private val list = mutableListOf<MotionProject>()
    // The adapter holds this same list object, so the in-place clear and addAll in onStart reach
    // it without rebuilding the adapter.
    private val listAdapter: Adapter = Adapter(list)

    init {
        // Stored in the companion so the adapter and the wheel callbacks can reach it. Every new
        // instance overwrites it, so the most recently constructed fragment's value applies.
        Companion.activity = activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.pager_fragment_common, container, false)

    override fun onStart() {
        super.onStart()

        view!!.listView.layoutManager = LinearLayoutManager(context)
        view!!.listView.adapter = listAdapter

        // onStart runs every time the fragment comes back into view, so clearing first keeps rows
        // from being appended a second time.
        list.clear()
        list.addAll(when(isOfficial) {
            true -> MotionProject.getAllInstance().filter {it.creator_user_id == 0}
            false -> MotionProject.getAllInstance().filter {it.creator_user_id != 0}
        })
        listAdapter.notifyDataSetChanged()
        // An empty filter result hides the list entirely instead of showing a blank RecyclerView.
        view!!.listView.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared here, so the companion does not keep the destroyed host.
        Companion.activity = null
    }

    private inner class Adapter(private val list: List<MotionProject>) : RecyclerView.Adapter<Adapter.ViewHolder>() {
        override fun getItemCount(): Int = list.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(LayoutInflater.from(parent.context).inflate(
            R.layout.list_item_motion_info, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val info = list[position]
            holder.motionName.text = info.motion_name

            // Without current body data the per-kilogram rate is shown as stored. With it, the
            // rate is multiplied by user_weight, so a rate of 0.1 at 60 kg shows 6 before
            // roundToString(2) formats it.
            val userHistoryBodyData = UserHistoryBodyData.getCurrentInstance()
            if (userHistoryBodyData == null) {
                holder.motionConsume.text = "${info.motion_energy_kcal.roundToString(2)}千卡/60分钟/千克"
            } else {
                holder.motionConsume.text = "${(info.motion_energy_kcal*userHistoryBodyData.user_weight).roundToString(2)}千卡/60分钟"
            }

            holder.item.setOnClickListener {
                createMultipleWheelView().setOkEvent { selectValue1, selectValue2, selectValue3, showText ->
                    val sum = selectValue1.toInt() + selectValue2.toInt()
                    // getInstance()!! throws if no basis data exists. The record is inserted
                    // before the activity is finished, so it is saved by the time the screen
                    // closes.
                    UserMotionRecord.createDefaultInstance(UserBasisData.getInstance()!!, AddMotionActivity.recordCalendar.time, info.server_id.toInt(), sum).insert()

                    activity!!.finish()
                }.show(activity as BaseActivity)
            }
        }

        inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
            val motionName: TextView = itemView.findViewById(R.id.motionName)
            val motionConsume: TextView = itemView.findViewById(R.id.motionConsume)
            val item: LinearLayoutCompat = itemView.findViewById(R.id.item)
        }
    }

    // The first wheel offers 0 to 1430 in steps of ten (144 entries) and the second offers 0 to 9.
    // The initial selection of 30 and 5 means 35 minutes. Every wheel change rewrites the preview
    // label.
    fun createMultipleWheelView(): MultipleWheelView {
        // First wheel picks minutes in steps of ten, second wheel adds single minutes
        return MultipleWheelView()
            .setTitle("时长选择")
            .setWheelViewInitList(
                *arrayOf(
                    MutableList(144) {
                        (it*10).toString()
                    },
                    MutableList(10) { it.toString()}
                )
            )
            .setWheelViewInitSelect("30","5")
            .setWheelViewSelectEvent {
                selectValue1, selectValue2, selectValue3, showText ->
                if(selectValue1 != null && selectValue2 != null) {
                    val i = selectValue1.toInt() + selectValue2.toInt()
                    // j holds the minutes left over after whole hours. Exact hours, including 0
                    // and 60, show hours only, so 60 gives 1 hour. Totals over 60 with a remainder
                    // show both parts, so 95 gives 1 hour 35 minutes. Anything else, such as 35,
                    // shows minutes only.
                    val j = i%60
                    showText.text = when {
                        j == 0 -> "时长: ${i/60}小时"
                        (i > 60) -> "时长: ${i/60}小时 ${j}分钟"
                        else -> "时长: ${i}分钟"
                    }
                }
            }
    }

    companion object {
        /**
         * This is null before any instance is constructed and again after any instance is
         * destroyed.
         */
        var activity: BaseActivity? = null
    }
}
