/*
 * Shows a dialog with one wheel of whole percentages from 0 to 100 and uses it to edit the text of
 * the given textView. onStart fills the wheel, preselects 50 or the current value and then keeps a
 * preview line in sync. OK writes the value back with a trailing %, in the form onStart strips
 * again when the dialog next opens.
 */
package com.lanvilio.app.dialogFragment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.util.isDouble
import com.lanvilio.app.view.WheelView

class NutritionAimsFragment(private val textView: MaterialTextView, private val clazz: String) : DialogFragment() {
    companion object{
        fun show(activity: BaseActivity, textView: MaterialTextView, clazz: String) {
            val fragment = NutritionAimsFragment(textView, clazz)
            fragment.show(activity.supportFragmentManager, "NutritionAimsFragment")
        }
    }

    /**
     * Holds 101 entries, "0" to "100", so an entry's index equals its value; indexOf finds only
     * exact whole-number strings, and "35.5" or "035" give -1.
     */
    private val list1 = arrayListOf<String>().also {
        for (index in 0..100) {
            it.add("$index")
        }
    }

    /**
     * 获取所选择的内容
     */
    private fun result(): String{
        // Reads the wheel's current entry; both the preview and the OK button use this string.
        return requireView().findViewById<WheelView>(R.id.wheelView_1).selectItemValue
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_set_nutrition_aims, container, false)
    }

    override fun onStart() {
        super.onStart()
        val dialogWindow = dialog?.window
        val lp = dialogWindow?.attributes
        dialogWindow?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Alpha 00 makes the background transparent, so only the layout's own drawing shows.
        dialogWindow?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00FFFFFF")))
        dialog?.window?.attributes = lp

        requireView().findViewById<WheelView>(R.id.wheelView_1).initDataList(list1)

        // Scrolls to the default of 50 first, and the block below replaces it only when the text
        // holds a number, for example "40%" trims to "40" and scrolls to index 40.
        requireView().findViewById<WheelView>(R.id.wheelView_1).scrollListToPos(list1.indexOf("50"))
        requireView().findViewById<WheelView>(R.id.wheelView_1).setSelectItemIndexChangeListener { changeShowText() }

        val str = textView.text.toString().trimEnd('%')
        if (isDouble(str)){
            requireView().findViewById<WheelView>(R.id.wheelView_1).scrollListToPos(list1.indexOf(str))
        }

        // Refreshes the preview once the wheel has reached its final position, whether or not the
        // scrolls above fired the listener.
        changeShowText()

        requireView().findViewById<MaterialTextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<MaterialTextView>(R.id.ok).setOnClickListener {
            // The appended % matches the trimEnd('%') above, so the value makes a clean round
            // trip.
            this.textView.text = "${result()}%"
            dismiss()
        }
    }

    private fun changeShowText(){
        // With clazz C and the selection 30, this shows "C: 30%".
        requireView().findViewById<MaterialTextView>(R.id.showText).text = "$clazz: ${result()}%"
    }
}
