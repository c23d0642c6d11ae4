/*
 * Shows the user's weight and BMI history as two line charts and one extra chart for each tracked
 * health project, each with its target value. initView fills the two fixed charts, and
 * initOtherView rebuilds the project charts inside lineChartViewGroupList. Both run on every
 * onResume, after the record dialog closes and after a project is deleted, so the screen picks up
 * new data. The layout is expected to hold the two fixed charts first and an add-project entry
 * last.
 */
package com.lanvilio.app.activity.homeFragmentToActivity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.activity.loginActivity.PhoneNumberLoginActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.HealthTrends
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserHistoryBodyData
import com.lanvilio.app.util.dp2px
import com.lanvilio.app.util.printlnDebug
import com.lanvilio.app.util.toSimpleSimpleDateString
import com.lanvilio.app.util.vibrator
import com.lanvilio.app.view.TitleView
import com.lanvilio.app.view.test.DeletePopupWindow
import com.lanvilio.app.view.test.lineCharView.LineChartViewGroup
import kotlinx.android.synthetic.main.activity_health_trends.*

class HealthTrendsActivity : BaseActivity() {

    companion object {
        fun startActivity(activity: BaseActivity) {
            activity.startActivity(Intent(activity, HealthTrendsActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health_trends)
        initTitle()
    }

    // Rebuilding here, not in onCreate, refreshes the charts when returning from
    // AddHealthTrendsActivity.
    override fun onResume() {
        super.onResume()
        initView()
        initOtherView()
    }

    private fun initTitle() {
        titleView.setFinishClickListener(this)
        titleView.setRightViewClickListener {
            HealthTrendsRecordFragment.show(this) {
                initView()
                initOtherView()
            }
        }
    }

    fun initView() {
        // With no user data, the activity opens login, finishes and returns before drawing any
        // chart.
        val userBasisData = UserBasisData.getInstance() ?: kotlin.run {
            PhoneNumberLoginActivity.startActivity(this)
            finish()
            return
        }
        // 显示体重和BMI数值图
        val now = System.currentTimeMillis()
        // Fifteen days in milliseconds is 1,296,000,000, computed as Int before toLong, so the
        // product stays exact only while the span is under about 24.8 days.
        val dateAxisLength = (1000 * 60 * 60 * 24 * 15).toLong()
        // Keeps records dated within 15 days before or after now, excluding both ends.
        val list = UserHistoryBodyData.getAllInstance().filter {
            it.represent_date.time > now - dateAxisLength &&
                    it.represent_date.time < now + dateAxisLength
        }
        printlnDebug("list-", list)


        weightChartShow.setTitle("体重/kg")
        val targetWeight = userBasisData.user_end_weight.toFloat()
        weightChartShow.setData(
            list.map { data ->
                Pair(data.user_weight.toFloat(), data.represent_date.time.toSimpleSimpleDateString())
            }, targetWeight, "kg"
        )

        bimChartShow.setTitle("项目: BMI")
        // 以目标体重计算目标BMI
        val endWeight = userBasisData.user_end_weight
        // The current record's weight is set to the target weight, so its BMI reads as the BMI at
        // the target weight.
        val currentBodyData = UserHistoryBodyData.getCurrentInstance()!!
        currentBodyData.user_weight = endWeight
        val targetBMI = currentBodyData.BMI.toFloat()
        bimChartShow.setData(
            list.map {
                Pair(it.BMI.toFloat(), it.represent_date.time.toSimpleSimpleDateString())
            }, targetBMI, ""
        )


    }

    fun initOtherView() {
        val now = System.currentTimeMillis()
        // Ten days is 864,000,000 ms, so project charts use a narrower window than the weight
        // charts.
        val dateAxisLength = (1000 * 60 * 60 * 24 * 10).toLong()

        // Example: 6 children gives viewCount 5, so index 2 is removed three times and 3 children
        // remain.
        val viewCount = lineChartViewGroupList.childCount - 1
        // 移除之前添加的项目折线图,保留前两个图和最后的添加项目
        (2 until viewCount).forEach { _ ->
            lineChartViewGroupList.removeViewAt(2)
        }
        HealthTrends.getAllInstance().filter {
            it.represent_date.time > now - dateAxisLength &&
                    it.represent_date.time < now + dateAxisLength
        }.groupBy {
            // Projects are grouped by name joined with unit, so the same name with different units
            // gets separate charts.
            it.project_name + it.project_unit
        }.values.forEach { healthTrendsList ->
            val complete = HealthTrends.instanceComplete(healthTrendsList.toMutableList())
            val name = complete.first().project_name
            val unit = complete.first().project_unit
            // An aims_value of Double.MAX_VALUE or more means no target, so null is passed to
            // setData.
            val aimsValue = if (complete.first().aims_value >= Double.MAX_VALUE)
                null else complete.first().aims_value
            val group = LineChartViewGroup(this).apply {
                layoutParams = LinearLayout.LayoutParams(-1, 200.dp2px())
                findViewById<MaterialTextView>(R.id.aimsText).visibility = View.GONE
                val unitString = if (unit != "") {
                    "/$unit"
                } else ""
                setTitle(name + unitString)

                setData(
                    complete.map {
                        Pair(it.current_value.toFloat(), it.represent_date.time.toSimpleSimpleDateString())
                    },
                    aimsValue?.toFloat(), unit
                )
            }
            // 添加或更新到折线图的列表里面
            lineChartViewGroupList.addView(
                group,
                lineChartViewGroupList.childCount - 1 // 添加到添加项目的前面,为0表示最前面
            )

            group.setDeleteListener { _, pos ->
                vibrator()
                DeletePopupWindow.show(
                    this,
                    window.decorView,
                    pos
                ) {
                    // Deletes by project name and unit, then rebuilds both sections before closing
                    // the popup.
                    HealthTrends.deleteInstance(null, name, unit)
                    initView()
                    initOtherView()
                    it.dismiss()
                }
            }

        }

    }


    override fun onClick(v: View?) {
        when (v?.id) {
            // The add-project entry opens AddHealthTrendsActivity, and onResume redraws the charts
            // on return.
            addProject.id -> {
                AddHealthTrendsActivity.startActivity(this)
            }
        }
    }
}
