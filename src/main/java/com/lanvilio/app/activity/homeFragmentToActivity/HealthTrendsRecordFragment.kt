/*
 * Shows a full-width dialog where the user picks a record item and a date on two wheels, types a
 * value, and saves it. onStart fills both wheels and keeps three summary labels in step with the
 * picks and the typed text. The OK handler saves weight to the body-history record and any other
 * named item as a HealthTrends entry, both dated through getDate. A callback passed to show waits
 * in the companion until OK runs it once and clears it.
 */
package com.lanvilio.app.activity.homeFragmentToActivity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.HealthTrends
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserHistoryBodyData
import com.lanvilio.app.util.isDouble
import com.lanvilio.app.util.getStartOfDay
import com.lanvilio.app.util.roundToString
import com.lanvilio.app.util.toast
import kotlinx.android.synthetic.main.dialog_fragment_health_trends_record.*
import java.util.Calendar
import java.util.Date

class HealthTrendsRecordFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_health_trends_record, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            val params = window.attributes
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
            window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00FFFFFF"))) //去除背景

            dialog?.window?.attributes = params
        }

        // 获取所有数据，并按类型去重
        val validValues = mutableSetOf(Pair("体重", "kg"))
        fun addValue(name: String, unit: String) {
            validValues.add(Pair(name, unit))
        }
        // Entries are grouped by name and unit joined together, and only the first entry of each
        // group is kept. If one name appears with two units, both pairs enter the set. The wheel
        // then lists that name twice, and validValuesMap keeps the unit of the later pair.
        HealthTrends.getAllInstance().groupBy {
            it.project_name + it.project_unit
        }.forEach { (_, value) ->
            addValue(value.first().project_name, value.first().project_unit)
        }

        // The set keeps insertion order, so the seeded weight pair stays first and an identical
        // pair from the data is dropped.
        val list = validValues.map { it.first }
        val validValuesMap = validValues.toMap()

        wheelView_1.initDataList(list)
        wheelView_1.setSelectItemIndexChangeListener {
            showText_1.text = "记录项目: ${wheelView_1.selectItemValue}"
            val valueString = valueInputView.text.toString()
            // Non-numeric text shows as 0 here, and numbers are rounded to two places. The text
            // watcher below shows the raw text instead. If the name is not in the map, "0" is
            // shown as the unit.
            showText_3.text = "记录值: ${if (isDouble(valueString)) valueString.toDouble().roundToString(2)
                else "0"}${validValuesMap[wheelView_1.selectItemValue] ?: "0"}"
        }
        // Weight is always at index 0, so the wheel starts on it.
        wheelView_1.scrollListToPos(list.indexOf("体重"))

        val calendar = Calendar.getInstance()
        // Built in the same "M月D日" format as the wheel labels, so indexOf finds it at position 15.
        val today = "${calendar.get(Calendar.MONTH) + 1}月${calendar.get(Calendar.DAY_OF_MONTH)}日"
        calendar.add(Calendar.DAY_OF_MONTH, -15)
        val list0 = ArrayList<String>()
        // The labels cover 15 days before today through 14 days after. For example, on 3月7日 of a
        // non-leap year they run from 2月20日 to 3月21日.
        repeat(30) {
            list0.add("${calendar.get(Calendar.MONTH) + 1}月${calendar.get(Calendar.DAY_OF_MONTH)}日")
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        wheelView_2.initDataList(list0)
        wheelView_2.setSelectItemIndexChangeListener {
            showText_2.text = "记录日期: ${wheelView_2.selectItemValue}"
        }
        wheelView_2.scrollListToPos(list0.indexOf(today))

        valueInputView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                showText_3.text = "记录值: ${valueInputView.text}${validValuesMap[wheelView_1.selectItemValue] ?: "0"}"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        // Sets the label before any typing, so it shows a value of 0 with the unit of the item
        // selected at start.
        showText_3.text = "记录值: 0${validValuesMap[wheelView_1.selectItemValue] ?: "0"}"

        cancel.setOnClickListener {
            dismiss()
        }
        ok.setOnClickListener {
            // An empty selection shows a toast and returns before the callback and dismiss, so the
            // dialog stays open.
            when (val selectItem = wheelView_1.selectItemValue) {
                "" -> {
                    "请选择项目".toast()
                    return@setOnClickListener
                }
                "体重" -> {
                    // If no current instance is returned, nothing is saved, but the callback still
                    // runs and the dialog closes.
                    UserHistoryBodyData.getCurrentInstance(null)?.also { data ->
                        data.represent_date = getDate().getStartOfDay()
                        // A value that fails to parse is refused and the dialog stays open; nothing
                        // is inserted.
                        try {
                            data.user_weight = valueInputView.text.toString().toDouble()
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                            "记录值必须为数字".toast()
                            return@setOnClickListener
                        }
                        data.insert()
                    }
                }
                else -> {
                    val valueText = valueInputView.text.toString()
                    // Unlike weight, text that is not a number is saved here as 0.0. The !! throws
                    // if no basis data instance exists.
                    HealthTrends.createDefaultInstance(
                        UserBasisData.getInstance()!!,
                        selectItem,
                        validValuesMap[wheelView_1.selectItemValue] ?: "",
                        getDate(),
                        if (isDouble(valueText)) valueText.toDouble() else 0.0
                    ).insert()
                }
            }

            // Clearing after the call means a callback runs at most once. Cancel leaves it in
            // place until the next show replaces it.
            okFunc?.invoke()
            okFunc = null

            dismiss()
        }
    }

    /**
     * Month and day come from the wheel label (format "M月D日", e.g. "3月7日"); the time of day stays
     * that of now. The wheel spans a month around today, so a label more than half a year away from
     * this month lies across the turn of the year, e.g. "12月28日" picked on 1月3日 is last year's.
     */
    private fun getDate(): Date {
        val now = wheelView_2.selectItemValue
        val calendar = Calendar.getInstance()
        val values = now.split("月")
        val monthShift = values[0].toInt() - 1 - calendar.get(Calendar.MONTH)
        calendar.add(Calendar.YEAR, if (monthShift > 6) -1 else if (monthShift < -6) 1 else 0)
        calendar.set(Calendar.MONTH, values[0].toInt() - 1)
        // values[1] holds "D日". Splitting on 日 leaves only the day digits. A label without 月 makes
        // values[1] go out of range.
        calendar.set(Calendar.DAY_OF_MONTH, values[1].split("日")[0].toInt())
        return calendar.time
    }

    companion object {
        private var okFunc: (() -> Unit)? = null
        fun show(activity: BaseActivity, okFunc: () -> Unit) {
            // There is a single static slot, so showing a second dialog before OK replaces the
            // first callback.
            this@Companion.okFunc = okFunc
            HealthTrendsRecordFragment().show(activity.supportFragmentManager, "HealthTrendsRecordFragment")
        }
    }
}
