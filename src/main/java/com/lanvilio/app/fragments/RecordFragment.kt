/*
 * Shows one day's diet record: a date label, calories eaten, burned and still to eat, and
 * carbohydrate, protein and fat totals against daily standards, both as text and as progress bars.
 * The shared recordCalendar selects the day. The arrow buttons move it by one day and rerun
 * initView, which loads each AddFoodView and the AddMotionView before initData sums them. Totals
 * are read straight from the views found by the addFoodViewList traversal, so those lists must be
 * loaded before initData runs. When user or body data is missing, or sex is UNKNOWN, every figure
 * shows "?" and every bar is empty.
 */
package com.lanvilio.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.lanvilio.app.R
import com.lanvilio.app.activity.recordFragmentToActivity.RecordDataDetailsActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserBodyElementNeeds
import com.lanvilio.app.data.dataClass.UserHistoryBodyData
import com.lanvilio.app.data.enumClass.SexState
import com.lanvilio.app.util.getSimpleDateString
import com.lanvilio.app.util.roundToString
import com.lanvilio.app.util.toSimpleDateString
import com.lanvilio.app.view.AddFoodView
import com.lanvilio.app.view.AddMotionView
import com.lanvilio.app.view.LineView
import com.lanvilio.app.view.RingView
import java.util.Calendar

/**
 * Acts as the click listener for its own previous-day, next-day and details views, so onClick
 * tells them apart by id.
 */
class RecordFragment : Fragment(), View.OnClickListener {
    /**
     * recordCalendar lives in the companion object, so a single Calendar is shared by every
     * RecordFragment instance and keeps the selected day when the view is rebuilt.
     */
    companion object {
        // 记录数据的当前日期
        val recordCalendar = Calendar.getInstance()!!
    }

    /**
     * Collected from the current view on each use, so a view inflated again (e.g. back from the
     * back stack) gets its own food lists loaded and summed.
     */
    private val addFoodViewList: List<AddFoodView> get() = run {
        // If there is no view yet, the list is empty.
        val view = view ?: return@run listOf<AddFoodView>()
        val addFoodViewList = mutableListOf<AddFoodView>()
        val viewList = mutableListOf<View?>()
        // 利用 DFS-迭代 遍历布局中的所有 AddFoodView
        if (view is ViewGroup) {
            // Only a ViewGroup root is pushed; a root that is a plain View leaves the stack empty,
            // so the result is empty.
            viewList.add(view)
        }
        while (viewList.isNotEmpty()) {
            // The stack only ever receives ViewGroups, so this cast holds; taking the last element
            // makes the walk depth-first.
            val viewGroup = viewList.removeAt(viewList.lastIndex)!! as ViewGroup
            // Child groups are gathered here first so that, after the reversed insertion, the
            // first child group ends up on top of the stack.
            val nextViewList = mutableListOf<View?>()
            viewGroup.children.forEach {
                if (it is ViewGroup) {
                    // 倒序入栈，使子布局按原顺序出栈
                    nextViewList.add(0, it)
                }
                // The two checks are independent, so an AddFoodView that is also a ViewGroup would
                // be both collected and searched.
                if (it is AddFoodView) {
                    addFoodViewList.add(it)
                }
            }
            viewList.addAll(nextViewList)
        }
        // Views come out in depth-first layout order. Each read of this property walks the tree
        // again, and initData reads it four times.
        addFoodViewList
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_record, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Listeners are set again on every onStart, and initView then reloads the lists for
        // recordCalendar's day, so returning to the fragment shows that day's data.
        view!!.apply {
            arrayOf<View>(
                findViewById(R.id.previousDay),
                findViewById(R.id.nextDay),
                findViewById(R.id.detailedData)
            ).forEach { it.setOnClickListener(this@RecordFragment) }
        }
        initView()
    }

    fun initView() {
        addFoodViewList.forEach {
            it.initListData(activity as BaseActivity, this)
        }
        // The motion list is loaded after the food lists and before initData, whose burned total
        // comes from this view's energyCount.
        view!!.findViewById<AddMotionView>(R.id.addMotionView)
            .apply {
                initListData(activity as BaseActivity, this@RecordFragment)
            }
        initData()
        touch()
    }

    /**
     * 点击空白区域取消焦点
     */
    private fun touch() {
        view?.apply {
            // Clicking the root requests focus and then clears it, which takes focus away from
            // whichever child held it.
            setOnClickListener {
                it.requestFocus()
                it.clearFocus()
            }
        }
    }

    override fun onClick(v: View?) {
        val id = v?.id
        // Ids are looked up from the current view on every click and compared with the clicked
        // view's id, so these lookups need the view to exist.
        val previousDay = view?.findViewById<AppCompatImageView>(R.id.previousDay)!!.id
        val nextDay = view?.findViewById<AppCompatImageView>(R.id.nextDay)!!.id
        val detailedData = view?.findViewById<LinearLayoutCompat>(R.id.detailedData)!!.id
        when (id) {
            // Calendar.add rolls over month and year; for example, the 1st of March minus one day
            // gives the last day of February.
            previousDay ->  {
                // 查询前一天
                recordCalendar.add(Calendar.DAY_OF_MONTH, -1)
                // 更新界面
                initView()
            }
            nextDay -> {
                // 查询后一天
                recordCalendar.add(Calendar.DAY_OF_MONTH, 1)
                // 更新界面
                initView()
            }
            detailedData -> {
                // 跳转到详细食物数据界面
                RecordDataDetailsActivity.startActivity(activity as BaseActivity)
            }
        }
    }

    /**
     * Showing the fragment again only recomputes the summary from the lists already loaded. Unlike
     * initView, it does not reload them for the day.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            initData()
        }
    }

    /**
     * 更新界面数据
     */
    private fun initData() {
        // 显示当前日期
        view!!.findViewById<TextView>(R.id.day).text =
            (if (getSimpleDateString() == recordCalendar.time.time.toSimpleDateString())
                "今日" else "${recordCalendar.get(Calendar.MONTH) + 1}月${recordCalendar.get(Calendar.DAY_OF_MONTH)}日")

        val userData = UserBasisData.getInstance()
        val bodyData = UserHistoryBodyData.getCurrentInstance()

        // Any one of the three conditions switches to placeholders: all six texts become "?", and
        // the ring and the three bars get progress 0 and are drawn with the no-argument draw.
        if (userData == null || bodyData == null || userData.user_sex == SexState.UNKNOWN) {
            // 显示摄入
            view!!.findViewById<TextView>(R.id.ingested).text = "?"
            // 显示仍需摄入
            view!!.findViewById<TextView>(R.id.stillIngest).text = "?"
            // 显示消耗
            view!!.findViewById<TextView>(R.id.burned).text = "?"

            // 显示碳水化合物数值
            view!!.findViewById<TextView>(R.id.carbohydrateText).text = "?"
            // 显示蛋白质数值
            view!!.findViewById<TextView>(R.id.proteinText).text = "?"
            // 显示脂肪数值
            view!!.findViewById<TextView>(R.id.fatText).text = "?"

            // 设置环形进度条
            view!!.findViewById<RingView>(R.id.ringView).setProgress(0f).draw()
            // 设置碳水化合物进度条
            view!!.findViewById<LineView>(R.id.carbohydrateLine).setProgress(0f).draw()
            // 设置蛋白质进度条
            view!!.findViewById<LineView>(R.id.proteinLine).setProgress(0f).draw()
            // 设置脂肪进度条
            view!!.findViewById<LineView>(R.id.fatLine).setProgress(0f).draw()

        } else {
            // Remaining intake is standard minus eaten plus burned. For example, 2000 − 1500 + 300
            // = 800 kcal, which the ring shows as 800 / 2000 = 0.4.
            // 标准消耗量
            val standardConsumption = UserBodyElementNeeds.getOneDayEnergy(userData, bodyData)
            // 计算摄入
            val calorieIntake = run {
                // Sums the "热量" value over every AddFoodView on the page; for example, two lists
                // holding 600 and 900 give 1500.
                var count = 0.0
                addFoodViewList.forEach {
                    count += it.elementCount("热量")
                }
                count
            }
            // 计算消耗
            val calorieConsumption = view!!.findViewById<AddMotionView>(R.id.addMotionView).energyCount(bodyData)
            // 计算仍需摄入
            val stillIngest = standardConsumption - calorieIntake + calorieConsumption

            // 碳水化合物数值计算
            // 碳水化合物每日摄入标准值
            val carbohydrateStandardValues =
                UserBodyElementNeeds.getNutritionDistribution(userData, standardConsumption, "碳水化合物")
            // 碳水化合物数值
            val carbohydrateValue = run {
                // Grams eaten are summed the same way, and the bar shows them as a share of the
                // standard, e.g. 150 / 300 = 0.5.
                var count = 0.0
                addFoodViewList.forEach {
                    count += it.elementCount("碳水化合物")
                }
                count
            }

            // 蛋白质数值计算
            // 蛋白质每日标准摄入标准值
            val proteinStandardValue =
                UserBodyElementNeeds.getNutritionDistribution(userData, standardConsumption, "蛋白质")
            // 蛋白质值
            val proteinValue = run {
                // Protein uses the "蛋白质" key both for the standard from getNutritionDistribution
                // and for the per-list sum, so the key must match in both places.
                var count = 0.0
                addFoodViewList.forEach {
                    count += it.elementCount("蛋白质")
                }
                count
            }

            // 脂肪数值计算
            // 脂肪每日摄入标准值
            val fatStandardValues =
                UserBodyElementNeeds.getNutritionDistribution(userData, standardConsumption, "脂肪")
            // 脂肪值
            val fatValue = run {
                // Fat follows the same pattern with the "脂肪" key. Its ratio of eaten to standard,
                // like the others, is passed to setProgress unclamped, so eating more than the
                // standard gives a value above 1.
                var count = 0.0
                addFoodViewList.forEach {
                    count += it.elementCount("脂肪")
                }
                count
            }

            // 显示摄入
            view!!.findViewById<TextView>(R.id.ingested).text = "${calorieIntake.roundToString(0)}千卡"
            // 显示仍需摄入
            view!!.findViewById<TextView>(R.id.stillIngest).text = "${stillIngest.roundToString(0)}千卡"
            // 显示消耗
            view!!.findViewById<TextView>(R.id.burned).text = "${calorieConsumption.roundToString(0)}千卡"

            // 显示碳水化合物数值
            view!!.findViewById<TextView>(R.id.carbohydrateText).text =
                "${carbohydrateValue.roundToString(0)}/${carbohydrateStandardValues.roundToString(0)}克"
            // 显示蛋白质数值
            view!!.findViewById<TextView>(R.id.proteinText).text =
                "${proteinValue.roundToString(0)}/${proteinStandardValue.roundToString(0)}克"
            // 显示脂肪数值
            view!!.findViewById<TextView>(R.id.fatText).text =
                "${fatValue.roundToString(0)}/${fatStandardValues.roundToString(0)}克"

            // 设置环形进度条
            view!!.findViewById<RingView>(R.id.ringView).setProgress((stillIngest / standardConsumption).toFloat()).draw(
                activity as BaseActivity, true
            )
            // 设置碳水化合物进度条
            view!!.findViewById<LineView>(R.id.carbohydrateLine)
                .setProgress((carbohydrateValue / carbohydrateStandardValues).toFloat()).draw(activity as BaseActivity, true)
            // 设置蛋白质进度条
            view!!.findViewById<LineView>(R.id.proteinLine)
                .setProgress((proteinValue / proteinStandardValue).toFloat()).draw(activity as BaseActivity, true)
            // 设置脂肪进度条
            view!!.findViewById<LineView>(R.id.fatLine)
                .setProgress((fatValue / fatStandardValues).toFloat()).draw(activity as BaseActivity, true)
        }
    }
}
