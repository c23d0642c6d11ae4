/*
 * Shows a dialog with up to three wheel pickers, configured by chained setters that must run
 * before the dialog starts. onStart sizes the window to full width with a transparent background,
 * fills one wheel per supplied list and hides the rest, then wires the buttons. Each selection
 * change and the OK button read all three wheels' current values and pass them, with the showText
 * view, to the caller's callbacks.
 */
package com.lanvilio.app.view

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

class MultipleWheelView : DialogFragment(){
    private var mTitle : String = ""
    /**
     * Read unconditionally in onStart, so setWheelViewInitList must be called before the dialog
     * starts or the lateinit access throws.
     */
    private lateinit var mList : List<List<String>>
    /**
     * The lateinit fields below are read later: the initial selection for any shown wheel, the
     * select callback on the first wheel change and the OK callback on tap.
     */
    private lateinit var mInitSelect : List<String>
    private lateinit var mWheelViewSelectEvent : (first:String, second:String, third:String,showTextView:MaterialTextView)->Unit
    private var mCustomizeClickEvent: (()->Unit)? = null
    private lateinit var mOkEvent : (first:String, second:String, third:String,showTextView:MaterialTextView)->Unit
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_fragment_multiple_wheel_view, container, false)
    }

    override fun onStart() {
        super.onStart()
        var dialog = getDialog()
        val window = dialog?.window
        val params = window?.attributes
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Alpha 00 makes the window background fully transparent, so only the inflated layout's
        // own background shows.
        window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00FFFFFF")))
        getDialog()?.window?.setAttributes(params)
        requireView().findViewById<MaterialTextView>(R.id.titleView).text = mTitle
        if (mList.isEmpty())
            // An empty list is rejected here, as from setWheelViewInitList() called with no
            // arguments.
            throw Exception("MultipleWheelView 最少添加一个列表!")
        val wheelViews = listOf<WheelView>(requireView().findViewById<WheelView>(R.id.wheelView_1),
            requireView().findViewById<WheelView>(R.id.wheelView_2), requireView().findViewById<WheelView>(R.id.wheelView_3))
        // Only three wheels exist, so lists past the third are never shown; with two lists the
        // third wheel is hidden.
        wheelViews.forEachIndexed { index, wheelView ->
            var wheelViewList = mList.getOrNull(index)
            if (wheelViewList == null)
                wheelView.visibility = View.GONE
            else
            {
                // onStart runs again when the user comes back to the app; a wheel that already
                // holds its list keeps the user's selection.
                if (wheelView.getStringDataList().isNotEmpty()) return@forEachIndexed
                wheelView.initDataList(wheelViewList)
                wheelView.setSelectItemIndexChangeListener {
                    // Views are looked up at event time, so the callback gets the current value of
                    // every wheel, not only the one that changed.
                    mWheelViewSelectEvent.invoke(requireView().findViewById<WheelView>(R.id.wheelView_1).selectItemValue,
                        requireView().findViewById<WheelView>(R.id.wheelView_2).selectItemValue,
                        requireView().findViewById<WheelView>(R.id.wheelView_3).selectItemValue,
                        requireView().findViewById<MaterialTextView>(R.id.showText))
                }
                // A missing initial value for this index falls back to the list's first entry.
                val selectValue = mInitSelect.getOrNull(index) ?: wheelViewList[0]
                wheelView.scrollListToPos(wheelViewList.indexOf(selectValue))
            }
        }
        // The customize button is shown only when a callback was set; tapping it runs the callback
        // and then closes the dialog.
        if (mCustomizeClickEvent != null)
        {
            requireView().findViewById<MaterialTextView>(R.id.customize).visibility = View.VISIBLE
            requireView().findViewById<MaterialTextView>(R.id.customize).setOnClickListener {
                mCustomizeClickEvent?.invoke()
                dismiss()
            }
        }
        // Cancel closes the dialog without calling any callback.
        requireView().findViewById<MaterialTextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<MaterialTextView>(R.id.ok).setOnClickListener {
            mOkEvent.invoke(requireView().findViewById<WheelView>(R.id.wheelView_1).selectItemValue,
                requireView().findViewById<WheelView>(R.id.wheelView_2).selectItemValue,
                requireView().findViewById<WheelView>(R.id.wheelView_3).selectItemValue,
                requireView().findViewById<MaterialTextView>(R.id.showText))
            dismiss()
        }
    }
    /**
     * Each setter stores its value and returns this for chaining; the values are read only in
     * onStart and the click handlers.
     */
    public fun setTitle(title: String) : MultipleWheelView
    {
        mTitle = title
        return this
    }
    public fun setWheelViewInitList(vararg wheelViewList: List<String>) : MultipleWheelView
    {
        mList = wheelViewList.toList()
        return this
    }
    public fun setWheelViewInitSelect(vararg element: String) : MultipleWheelView
    {
        mInitSelect = element.toList()
        return this
    }
    public fun setWheelViewSelectEvent(func : (first:String, second:String, third:String,showTextView:MaterialTextView)->Unit) : MultipleWheelView
    {
        mWheelViewSelectEvent = func
        return this
    }
    public fun setCustomizeClickEvent(func: ()->Unit): MultipleWheelView
    {
        mCustomizeClickEvent = func
        return this
    }
    public fun setOkEvent(func: (first:String, second:String, third:String,showTextView:MaterialTextView)->Unit): MultipleWheelView
    {
        mOkEvent = func
        return this
    }
    public fun show(activity: BaseActivity){
        show(activity.supportFragmentManager, "MultipleWheelView")
    }
}
