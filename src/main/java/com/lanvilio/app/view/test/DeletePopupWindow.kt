/*
 * A small delete popup that is reachable only through show, since its constructor is private. It
 * inflates the delete layout, gives it a fixed size of 32×80 dp and a transparent background, and
 * makes it focusable and outside-touchable. show opens it at an offset from an anchor view, shifts
 * it up and left by its own size, and then wires the optional click callback.
 */
package com.lanvilio.app.view.test

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import com.lanvilio.app.R
import com.lanvilio.app.util.Pos
import com.lanvilio.app.util.dp2px

class DeletePopupWindow private constructor(context: Context) : PopupWindow(context) {
    private val view: View
    /**
     * Nothing is attached when the callback is null; the callback receives this window so the
     * caller can dismiss it.
     */
    private fun setOnClickListener(onClickListener: ((PopupWindow) -> Unit)?) {
        if (onClickListener != null) {
            view.findViewById<View>(R.id.onClickView).setOnClickListener {
                onClickListener(this)
            }
        }
    }


    init {
        view = LayoutInflater.from(context).inflate(R.layout.popup_window_delete, null)
        height = dp2px(80)
        width = dp2px(32)
        contentView = view
        isOutsideTouchable = true
        isFocusable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    companion object {
        fun show(context: Context,
                 rootView: View,
                 pos: Pos,
                 onClickListener: ((PopupWindow) -> Unit)? = null) {
            val window = DeletePopupWindow(context)
            // x，y偏移值是相对于anchor的左下角，x右偏移，y下偏移
            window.showAsDropDown(rootView, pos.x.toInt(), pos.y.toInt())
            // Moves the window so that it ends up and left of pos. For example, pos (200, 300)
            // with dp2px giving 64 and 160 yields (136, 140).
            window.update(pos.x.toInt() - window.width, pos.y.toInt() - window.height,
                    window.width, window.height)
            window.setOnClickListener(onClickListener)

        }
    }
}
