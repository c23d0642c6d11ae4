/*
 * Debug logging and toast helpers; arguments are joined with ", ". Toasts are queued through
 * RunUiFunc, so any thread can call them.
 */
package com.lanvilio.app.util

import android.util.Log
import android.widget.Toast
import com.lanvilio.app.base.ApplicationController

/** 调试输出 */
fun printlnDebug(vararg any: Any?) {
    Log.d("debug", any.joinToString { it.toString() })
}

fun String.toast() = toast(this)

fun toast(vararg any: Any?) {
    RunUiFunc.runUiFunc {
        Toast.makeText(ApplicationController.context, any.joinToString { it.toString() },Toast.LENGTH_SHORT).show()
    }
}
