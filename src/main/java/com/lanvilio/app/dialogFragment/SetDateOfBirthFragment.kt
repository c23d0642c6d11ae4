/*
 * Shows a dialog with year, month and day wheels for picking a birth date and writes the chosen
 * date into the given text view. The single selectCalendar holds the current selection: onStart
 * loads it from the text view when possible, and each wheel listener writes its field back into it
 * through setTruncate. Changing the year or month can change how many days the month has, so those
 * listeners call changeList3 to rebuild the day wheel. OK formats selectCalendar's time with
 * toSimpleDateString.
 */
package com.lanvilio.app.dialogFragment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.util.toDate
import com.lanvilio.app.util.toSimpleDateString
import com.lanvilio.app.view.WheelView
import java.util.Calendar

class SetDateOfBirthFragment(private val textView: MaterialTextView) : DialogFragment() {

    private lateinit var list1: List<String>
    private lateinit var list2: List<String>
    private lateinit var list3: List<String>
    /**
     * Starts at the current moment and is changed only through setTruncate.
     */
    private val selectCalendar = Calendar.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_fragment_set_date_of_birth, container, false)
    }

    override fun onStart() {
        super.onStart()

        val window: Window? = dialog?.window
        val params: WindowManager.LayoutParams? = window?.attributes

        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00FFFFFF")))

        dialog?.window?.attributes = params

        val text = textView.text.toString()
        // Only text exactly 10 characters long is handed to toDate; any other text leaves the
        // calendar at today.
        if (text.length == 10) {
            selectCalendar.time = text.toDate()
        }

        // If the current year is Y, the year wheel runs from Y-99 up to Y.
        list1 = List(100) { index ->
            val year = Calendar.getInstance().get(Calendar.YEAR)
            (year - 99 + index).toString()
        }
        list2 = List(12) { index ->
            (index + 1).toString()
        }
        // The day count comes from the selected month, so a February in a leap year gives 29
        // entries.
        list3 = List(selectCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)) { index ->
            (index + 1).toString()
        }

        requireView().findViewById<WheelView>(R.id.wheelView_1).initDataList(list1)
        requireView().findViewById<WheelView>(R.id.wheelView_2).initDataList(list2)
        requireView().findViewById<WheelView>(R.id.wheelView_3).initDataList(list3)

        // The preview is refreshed from the wheels first, and the calendar and day list are
        // updated afterwards.
        requireView().findViewById<WheelView>(R.id.wheelView_1).setSelectItemIndexChangeListener {
            changeShowText()

            selectCalendar.setTruncate(
                year = requireView().findViewById<WheelView>(R.id.wheelView_1).selectItemValue
                    .toInt()
            )
            changeList3()
        }
        requireView().findViewById<WheelView>(R.id.wheelView_2).setSelectItemIndexChangeListener {
            changeShowText()

            selectCalendar.setTruncate(
                month = requireView().findViewById<WheelView>(R.id.wheelView_2).selectItemValue
                    .toInt() - 1
            )
            changeList3()
        }
        requireView().findViewById<WheelView>(R.id.wheelView_3).setSelectItemIndexChangeListener {
            changeShowText()

            selectCalendar.setTruncate(
                day = requireView().findViewById<WheelView>(R.id.wheelView_3).selectItemValue
                    .toInt()
            )
        }

        requireView().findViewById<WheelView>(R.id.wheelView_1)
            .scrollListToPos(list1.indexOf(selectCalendar.get(Calendar.YEAR).toString()))
        requireView().findViewById<WheelView>(R.id.wheelView_2)
            .scrollListToPos(list2.indexOf((selectCalendar.get(Calendar.MONTH) + 1).toString()))
        requireView().findViewById<WheelView>(R.id.wheelView_3)
            .scrollListToPos(list3.indexOf(selectCalendar.get(Calendar.DAY_OF_MONTH).toString()))

        changeShowText()

        requireView().findViewById<MaterialTextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<MaterialTextView>(R.id.ok).setOnClickListener {
            textView.text = selectCalendar.time.time.toSimpleDateString()
            dismiss()
        }
    }

    /**
     * Rebuilds the day list for the calendar's current month. Kotlin list == compares contents, so
     * nothing is redrawn when the month length stays the same. When it does change, the wheel gets
     * the new data and is moved to index 14, which is day 15.
     */
    private fun changeList3() {
        val list = List(selectCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)) { index ->
            (index + 1).toString()
        }
        if (list3 == list) return
        list3 = list
        val wheel3 = requireView().findViewById<WheelView>(R.id.wheelView_3)
        wheel3.changeDataList(list3)
        requireView().findViewById<WheelView>(R.id.wheelView_3).scrollListToPos(14)
    }

    private fun changeShowText() {
        // Joins the three selected values with no separator and ends with 日.
        requireView().findViewById<MaterialTextView>(R.id.showText).text =
            "${requireView().findViewById<WheelView>(R.id.wheelView_1).selectItemValue}" +
                    "${requireView().findViewById<WheelView>(R.id.wheelView_2).selectItemValue}" +
                    "${requireView().findViewById<WheelView>(R.id.wheelView_3).selectItemValue}日"
    }

    /**
     * Replaces whichever of year, month and day are given and keeps the current values for the
     * others. The day is clamped to the new month's length: 31 with month 1 (February) in a
     * non-leap year becomes 28.
     */
    private fun Calendar.setTruncate(
        year: Int? = null,
        month: Int? = null,
        day: Int? = null,
    ) {
        synchronized(this) {
            val x = year ?: this.get(Calendar.YEAR)
            val y = month ?: this.get(Calendar.MONTH)
            val z = day ?: this.get(Calendar.DAY_OF_MONTH)
            // clear() also resets the time-of-day fields, so only the date fields carry over.
            this.clear()

            this.set(Calendar.YEAR, x)
            this.set(Calendar.MONTH, y)
            // Year and month are set before this call so that the maximum is taken for the target
            // month.
            val maxDay = this.getActualMaximum(Calendar.DAY_OF_MONTH)
            val setZ = if (z < 0) 0 else if (z > maxDay) maxDay else z // 限制在当月天数范围内
            this.set(Calendar.DAY_OF_MONTH, setZ)

        }
    }

    companion object {
        fun show(activity: BaseActivity, textView: MaterialTextView) {
            val dialogFragment = SetDateOfBirthFragment(textView)
            dialogFragment.show(activity.supportFragmentManager, "SetDateOfBirthFragment")
        }
    }
}
