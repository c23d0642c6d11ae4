/*
 * A full-screen focusable popup that shows the inflated load layout on a transparent background.
 */
package com.lanvilio.app.view.test

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import com.lanvilio.app.R

class LoadPopupWindow(context: Context) : PopupWindow(context) {
    private val view =
            LayoutInflater.from(context).inflate(R.layout.popup_window_load, null)

    init {
        height = ViewGroup.LayoutParams.MATCH_PARENT
        width = ViewGroup.LayoutParams.MATCH_PARENT
        contentView = view
        isFocusable = true
        // Outside touches are not allowed to dismiss this popup.
        isOutsideTouchable = false
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }


}
