/*
 * Shows a dialog that edits an activity-factor value in the given textView with a wheel of
 * two-decimal steps from 1.20 to 2.69. onStart preselects 1.2, then the textView's current value
 * rounded to two places, and keeps a preview line in step with the wheel. OK writes the bare value
 * back. A hint image, shown only for one title text, opens an explanation page.
 */
package com.lanvilio.app.dialogFragment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.activity.myFragmentToActivity.UserAgreementActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.util.isDouble
import com.lanvilio.app.util.round
import com.lanvilio.app.util.roundToString
import com.lanvilio.app.view.WheelView

class SetActionLevelFragment(private val textView: MaterialTextView) : DialogFragment() {
    companion object {
        fun show(activity: BaseActivity, textView: MaterialTextView) {
            val fragment = SetActionLevelFragment(textView)
            fragment.show(activity.supportFragmentManager, "SetActionLevelFragment")
        }
    }

    /**
     * 活动因子
     */
    private val list1 = arrayListOf<String>().also {
        // Steps 120..269 inclusive give 150 entries, for example 125 gives 1.25; lookups by string
        // succeed only when the search string matches what roundToString produced exactly.
        for (index in 120..269) {
            val num = roundToString(index / 100.0, 2)
            it.add(num)
        }
    }

    /**
     * 获取所选择的内容
     */
    private fun result(): String{
        return requireView().findViewById<WheelView>(R.id.wheelView_1).selectItemValue
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_set_activity_level, container, false)
    }

    override fun onStart() {
        super.onStart()
        val dialogWindow = dialog?.window
        val lp = dialogWindow?.attributes
        dialogWindow?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialogWindow?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00FFFFFF")))
        dialog?.window?.attributes = lp

        // The hint image becomes visible only when the layout's title equals this exact string;
        // otherwise it keeps the visibility set in the layout, though its click listener is still
        // attached below.
        if(requireView().findViewById<MaterialTextView>(R.id.title).text.toString() == "身体活动水平选择"){
            requireView().findViewById<AppCompatImageView>(R.id.hintImageView).visibility = View.VISIBLE
        }

        requireView().findViewById<WheelView>(R.id.wheelView_1).initDataList(list1)

        requireView().findViewById<WheelView>(R.id.wheelView_1).scrollListToPos(list1.indexOf("1.2"))
        requireView().findViewById<WheelView>(R.id.wheelView_1).setSelectItemIndexChangeListener { changeShowText() }

        // The value is stored without a suffix, so it is parsed as is; rounding to 2 places lines
        // it up with the entries, and a value outside 1.20–2.69 matches nothing.
        val str = textView.text.toString()
        if (isDouble(str)){
            requireView().findViewById<WheelView>(R.id.wheelView_1).scrollListToPos(list1.indexOf(round(str, 2)))
        }

        // Sets the preview for the final wheel position, whether or not the scrolls above fired
        // the listener.
        changeShowText()

        requireView().findViewById<MaterialTextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<MaterialTextView>(R.id.ok).setOnClickListener {
            // Writes the bare entry, the form the isDouble check above reads back on the next
            // open.
            this.textView.text = result()
            dismiss()
        }
        requireView().findViewById<AppCompatImageView>(R.id.hintImageView).setOnClickListener {
            // Here activity is the fragment's host; show() places the dialog in a BaseActivity, so
            // the cast holds on that path, and the dialog closes once the page is started.
            UserAgreementActivity.startActivity(activity as BaseActivity, "名词解释")
            dismiss()
        }
    }

    private fun changeShowText(){
        requireView().findViewById<MaterialTextView>(R.id.showText).text = "身体活动水平: ${result()}"
    }
}
