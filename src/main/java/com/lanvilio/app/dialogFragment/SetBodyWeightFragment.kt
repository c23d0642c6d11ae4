/*
 * Shows a dialog with two wheels for picking a body weight, one for the whole number and one for
 * the tenths, and writes the result back into the text view passed to its constructor. onStart
 * sizes the window, fills both wheels, moves them to the value already in the text view (or to 74
 * and 0), and wires the buttons. Every wheel change and the OK button go through getResult, which
 * reads the two selected values and adds them.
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
import com.lanvilio.app.util.isDouble
import com.lanvilio.app.util.roundToString
import com.lanvilio.app.view.WheelView

/**
 * The same textView supplies the starting value in onStart and receives the chosen weight when OK
 * is pressed.
 */
class SetBodyWeightFragment(private val textView: MaterialTextView) : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_fragment_set_body_weight, container, false)
    }

    /**
     * The whole-number wheel runs from "36" to "195", which is 160 entries.
     */
    private val list1 = List(160) { index: Int -> (index + 36).toString() }
    /**
     * The tenths wheel holds index/10.0 for indexes 0 to 9, formatted with roundToString(1).
     */
    private val list2 = List(10) { index: Int -> (index / 10.0).roundToString(1) }

    override fun onStart() {
        super.onStart()

        val window: Window? = dialog?.window
        val params: WindowManager.LayoutParams? = window?.attributes

        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        // A colour with zero alpha makes the window background fully transparent.
        window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00FFFFFF")))

        dialog?.window?.attributes = params

        requireView().findViewById<WheelView>(R.id.wheelView_1).initDataList(list1)
        // The listener is set before the scroll calls below, so the preview text follows every
        // later change of position.
        requireView().findViewById<WheelView>(R.id.wheelView_1).setSelectItemIndexChangeListener {
            changeShowText()
        }
        requireView().findViewById<WheelView>(R.id.wheelView_1).scrollListToPos(list1.indexOf("74"))

        requireView().findViewById<WheelView>(R.id.wheelView_2).initDataList(list2)
        requireView().findViewById<WheelView>(R.id.wheelView_2).setSelectItemIndexChangeListener {
            changeShowText()
        }
        requireView().findViewById<WheelView>(R.id.wheelView_2).scrollListToPos(list2.indexOf("0"))

        val text = textView.text.toString()
        // Splits a numeric value into its two parts; for "74.5" the whole part is 74 and the
        // fraction is 0.5. Subtraction can leave values like 0.2999… for 74.3, so the fraction is
        // formatted with roundToString(1) before it is looked up in list2.
        if (text.isDouble()) {
            val integer = text.toDouble().toInt()
            val decimal = text.toDouble() - integer
            requireView().findViewById<WheelView>(R.id.wheelView_1)
                .scrollListToPos(list1.indexOf(integer.toString()))
            requireView().findViewById<WheelView>(R.id.wheelView_2)
                .scrollListToPos(list2.indexOf(decimal.roundToString(1)))
        }

        // Refreshes the preview once more after the wheels are positioned.
        changeShowText()

        requireView().findViewById<MaterialTextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<MaterialTextView>(R.id.ok).setOnClickListener {
            textView.text = getResult()
            dismiss()
        }
    }

    private fun changeShowText() {
        requireView().findViewById<MaterialTextView>(R.id.showText).text =
            getResult()
    }

    private fun getResult(): String {
        // Adds the two selected strings as doubles, so "74" and the 0.5 entry give 74.5, which is
        // formatted to one decimal.
        val a = requireView().findViewById<WheelView>(R.id.wheelView_1).selectItemValue
            .toDouble()
        val b = requireView().findViewById<WheelView>(R.id.wheelView_2).selectItemValue
            .toDouble()
        return (a + b).roundToString(1)
    }

    companion object {
        fun show(activity: BaseActivity, textView: MaterialTextView) {
            val dialogFragment = SetBodyWeightFragment(textView)
            dialogFragment.show(activity.supportFragmentManager, "SetBodyWeightFragment")
        }
    }
}
