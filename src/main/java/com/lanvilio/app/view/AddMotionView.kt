/*
 * Shows the exercise records for RecordFragment.recordCalendar in a RecyclerView, with an add
 * button that opens AddMotionActivity for that date. Nothing shows until initListData is called:
 * its first call wires the button and adapter, and every call reloads the records. A long press
 * puts one row into delete mode, and both a deletion and leaving that mode refresh
 * mRecordFragment. energyCount sums the energy of the records currently loaded.
 */
package com.lanvilio.app.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.isGone
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvilio.app.R
import com.lanvilio.app.activity.recordFragmentToActivity.AddMotionActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.MotionProject
import com.lanvilio.app.data.dataClass.UserHistoryBodyData
import com.lanvilio.app.data.dataClass.UserMotionRecord
import com.lanvilio.app.fragments.RecordFragment
import com.lanvilio.app.util.RunUiFunc
import com.lanvilio.app.util.vibrator

class AddMotionView : LinearLayoutCompat {

    private var mActivity: BaseActivity? = null

    /**
     * Set by initListData; the row delete handlers call its initView, so it must be set before any
     * row is long pressed.
     */
    lateinit var mRecordFragment: RecordFragment


    constructor(context: Context) : super(context) {
        initViewData(context)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initViewData(context)
    }

    constructor(
        context: Context, attributeSet: AttributeSet, defStyleAttr: Int
    ) : super(context, attributeSet, defStyleAttr) {
        initViewData(context)
    }

    private val list = mutableListOf<UserMotionRecord>()

    /**
     * The adapter holds this same list instance, so clearing and refilling list changes what the
     * adapter shows once it is notified.
     */
    private val listAdapter = Adapter(list)

    private lateinit var mContext: Context

    private fun initViewData(context: Context) {

        mContext = context

        View.inflate(context, R.layout.view_add_motion, this)
    }

    private var isInit = false
    fun initListData(activity: BaseActivity,recordFragment: RecordFragment) {

        mActivity = activity
        this.mRecordFragment = recordFragment

        // Reloads the records for the fragment's current calendar and hides the RecyclerView when
        // there are none.
        if (isInit) {
            list.clear()
            list.addAll(
                UserMotionRecord.fromCalenderGetAllInstance(
                    null, RecordFragment.recordCalendar
                )
            )
            findViewById<RecyclerView>(R.id.listView).isGone = list.isEmpty()
            listAdapter.notifyDataSetChanged()


        } else if (!isInit) {

            findViewById<AppCompatImageView>(R.id.addMotion).setOnClickListener {
                // The calendar is read when the button is clicked, so the activity opens for the
                // date that is current at that moment.
                AddMotionActivity.startActivity(activity, RecordFragment.recordCalendar)
            }

            findViewById<RecyclerView>(R.id.listView).layoutManager =
                LinearLayoutManager(mContext)

            findViewById<RecyclerView>(R.id.listView).adapter = listAdapter

            // Set before the recursive call so that call takes the reload branch instead of wiring
            // everything again.
            isInit = true

            // Second pass loads the records now that the list view is set up
            initListData(activity, mRecordFragment)
        }
    }


    /**
     * One flag for every row, so only one row can offer deletion at a time, until that record is
     * deleted or its time view loses focus.
     */
    private var isDeleteState = false


    inner class Adapter(private val list: MutableList<UserMotionRecord>) :
        RecyclerView.Adapter<Adapter.ViewHolder>() {
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val item: LinearLayoutCompat = view.findViewById(R.id.item)

            val motionTextImage: TextView = view.findViewById(R.id.motionTextImage)
            val motionText: TextView = view.findViewById(R.id.motionText)
            val motionTime: TextView = view.findViewById(R.id.motionTime)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_add_motion_show, parent, false)
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            val record = list[position]

            // Every record's project id must resolve to a MotionProject, because the non-null
            // assertion stops the bind otherwise.
            val motionProject = MotionProject.fromIdGetInstance(null, record.motion_project_id)!!

            holder.motionText.text = motionProject.motion_name

            // Keeps the first character of the project name as the icon text, so the name must be
            // non-empty.
            holder.motionTextImage.text = motionProject.motion_name.substring(IntRange(0, 0))


            val time = record.motion_execute_time

            // time is split into hours and minutes: 120 shows 2小时, 90 shows 1小时 30分钟 and 45 shows
            // 45分钟. A time of 0 also has minute 0 and shows 0小时.
            val minute = time % 60

            holder.motionTime.text = if (minute == 0) {
                "${time / 60}小时"
            } else {
                if (time > 60) {
                    "${time / 60}小时 ${minute}分钟"
                } else {
                    "${time}分钟"
                }
            }

            holder.motionTime.isClickable = false

            // A long press turns this row's time label into a delete button and gives it focus.
            // Returning false leaves that long press unconsumed. When another row is already in
            // delete mode, true is returned and nothing changes.
            holder.item.setOnLongClickListener { v ->


                if (v != null && !isDeleteState) {

                    isDeleteState = true;

                    holder.motionTime.text = "删除"

                    holder.motionTime.requestFocus()

                    holder.motionTime.setOnClickListener {

                        // The record is removed from the shown list and deleted from storage
                        // before the adapter and the fragment are refreshed.
                        list.remove(record)

                        record.delete()

                        listAdapter.notifyDataSetChanged()

                        RunUiFunc.runUiFunc {

                            mRecordFragment.initView()
                        }

                        isDeleteState = false
                    }

                    holder.motionTime.setOnFocusChangeListener { v, hasFocus ->

                        if (v != null && isDeleteState) {

                            // Moving focus away ends delete mode without deleting, and the
                            // fragment is refreshed the same way as after a deletion.
                            if (!hasFocus) {

                                RunUiFunc.runUiFunc {

                                    mRecordFragment.initView()
                                }

                                isDeleteState = false
                            }
                        }
                    }
                    vibrator()
                    return@setOnLongClickListener false
                } else {
                    return@setOnLongClickListener true
                }
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }
    }

    fun energyCount(
        userHistoryBodyData: UserHistoryBodyData
    ): Double {

        // Adds each record's energy for the given body data; an empty list gives 0.0.
        return list.map {

            it.energyCount(null, userHistoryBodyData)
        }.sum()
    }
}
