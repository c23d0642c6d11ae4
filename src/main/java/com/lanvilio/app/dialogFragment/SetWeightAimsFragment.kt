/*
 * Single-wheel dialog that picks a weight goal by its hintName, previews it and writes it into the
 * caller's text view on OK. onStart lists every WeightAimsState hintName and selects the first.
 * When the text view already shows one of those names exactly, it moves to that name instead.
 * changeShowText and result both read the wheel's selected string. What is stored in the view is
 * text, not an enum constant.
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
import com.lanvilio.app.data.enumClass.WeightAimsState
import com.lanvilio.app.view.WheelView

/**
 * Picks a weight goal and writes its hintName into textView.
 */
class SetWeightAimsFragment(private val textView: MaterialTextView) : DialogFragment() {
    companion object {
        fun show(activity: BaseActivity, textView: MaterialTextView) {
            SetWeightAimsFragment(textView).show(activity.supportFragmentManager, "SetWeightAimsFragment")
        }
    }

    /**
     * values() keeps declaration order, so a wheel index equals the constant's ordinal.
     */
    private val list1 = WeightAimsState.values().map { it.hintName }

    private fun result(): String {
        return requireView().findViewById<WheelView>(R.id.wheelView_1).selectItemValue
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_set_weight_aims, container, false)
    }

    override fun onStart() {
        super.onStart()
        val dialogWindow = dialog?.window
        val lp = dialogWindow?.attributes
        dialogWindow?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialogWindow?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00FFFFFF")))
        dialog?.window?.attributes = lp

        requireView().findViewById<WheelView>(R.id.wheelView_1).initDataList(list1)
        // The first goal is the default.
        requireView().findViewById<WheelView>(R.id.wheelView_1).scrollListToPos(0)
        requireView().findViewById<WheelView>(R.id.wheelView_1).setSelectItemIndexChangeListener { changeShowText() }

        val str = textView.text.toString()
        // Only an exact hintName match moves the wheel; any other text, empty included, leaves the
        // first goal selected.
        if (str in list1) {
            requireView().findViewById<WheelView>(R.id.wheelView_1).scrollListToPos(list1.indexOf(str))
        }

        changeShowText()

        requireView().findViewById<MaterialTextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<MaterialTextView>(R.id.ok).setOnClickListener {
            // The text view receives the hintName string, not the WeightAimsState constant.
            this.textView.text = result()
            dismiss()
        }
    }

    private fun changeShowText() {
        requireView().findViewById<MaterialTextView>(R.id.showText).text = result()
    }
}
