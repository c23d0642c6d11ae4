/*
 * Dialog that picks a height from two wheels, whole centimetres 100–250 and tenths, shows their
 * sum live and writes it into the caller's text view on OK. onStart fills the wheels and
 * preselects 170 and 0, or the number already in the text view. It also wires both wheels so that
 * any change refreshes the preview. getResult reads both selections back and adds them, so the
 * preview and the written value always come from the same sum. The text view is held by the
 * fragment itself, passed in through show.
 */
package com.lanvilio.app.dialogFragment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.util.isDouble
import com.lanvilio.app.util.roundToString
import com.lanvilio.app.view.WheelView

/**
 * Picks a height in cm (100 to 250, one decimal) and writes it into textView as a bare number.
 */
class SetHeightFragment(private val textView: MaterialTextView) : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_fragment_set_height, container, false)
    }

    /**
     * 151 entries: "100" through "250".
     */
    private val list1 = List(151) { index: Int -> (index + 100).toString() }
    /**
     * Ten entries from index/10.0, that is 0.0 to 0.9, formatted by roundToString(1).
     */
    private val list2 = List(10) { index: Int -> (index / 10.0).roundToString(1) }

    override fun onStart() {
        super.onStart()

        val window = dialog?.window
        val params = window?.attributes
        // Full-width, content-height window with a fully transparent background; the attributes
        // are read before the changes and written back after them.
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00FFFFFF")))
        dialog?.window?.attributes = params

        val wheelView1 = requireView().findViewById<WheelView>(R.id.wheelView_1)
        val wheelView2 = requireView().findViewById<WheelView>(R.id.wheelView_2)
        wheelView1.initDataList(list1)
        wheelView1.setSelectItemIndexChangeListener { changeShowText() }
        // Defaults that stay in place when the text view does not hold a number.
        wheelView1.scrollListToPos(list1.indexOf("170"))
        wheelView2.initDataList(list2)
        wheelView2.setSelectItemIndexChangeListener { changeShowText() }
        wheelView2.scrollListToPos(list2.indexOf("0"))

        val text = textView.text.toString()
        if (text.isDouble()) {
            // toInt truncates, so "172.5" gives 172 for the first wheel and a fraction of 0.5,
            // rounded to one decimal, for the second.
            val integer = text.toDouble().toInt()
            wheelView1.scrollListToPos(list1.indexOf(integer.toString()))
            wheelView2.scrollListToPos(list2.indexOf((text.toDouble() - integer).roundToString(1)))
        }

        // Fills the preview for the initial selection.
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
        requireView().findViewById<MaterialTextView>(R.id.showText).text = getResult()
    }

    private fun getResult(): String {
        // Both values are list strings, so they parse. For example "172" + "0.5" = 172.5, rounded
        // to one decimal so that floating-point noise from the sum does not show.
        val a = requireView().findViewById<WheelView>(R.id.wheelView_1).selectItemValue.toDouble()
        val b = requireView().findViewById<WheelView>(R.id.wheelView_2).selectItemValue.toDouble()
        return (a + b).roundToString(1)
    }

    companion object {
        fun show(activity: BaseActivity, textView: MaterialTextView) {
            SetHeightFragment(textView).show(activity.supportFragmentManager, "SetHeightFragment")
        }
    }
}
