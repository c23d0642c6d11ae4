/*
 * Searches view trees, runs a delayed long press from raw touch events, and converts between dp
 * and px. The finders walk a stack of ViewGroups and test each popped group's children, so only
 * descendants of the receiver can match. The long press keeps its state in captured locals: a down
 * counter, the press position, a timer job and a flag. A down starts a 500 ms coroutine, and a
 * large move or a release bumps the counter so the pending long click is skipped.
 */
package com.lanvilio.app.util

import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.view.children

import com.lanvilio.app.base.ApplicationController
import com.lanvilio.app.base.BaseActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.pow

/**
 * A match that is not a T throws ClassCastException, so the predicate must accept only T views.
 */
inline fun <reified T: View> View.findViewWith(func: View.() -> Boolean): List<T> =
  ArrayList<T>().also { list ->
    ArrayList<View>().also { stack ->
      if (this is ViewGroup) stack.add(this@findViewWith)
      while (stack.isNotEmpty()) {
        (stack.removeAt(stack.lastIndex) as ViewGroup).children.run {
          ArrayList<View>().also { group ->
            forEach {
              // Child groups are inserted at the front, which reverses them, so popping from the
              // end visits the first child group next, depth first.
              if (it is ViewGroup) group.add(0, it)
              if (func(it)) list += it as T
            }
          }
        }.also { stack.addAll(it) }
      }
    }
  }

inline fun <reified T: View> View.findViewWithClazz(): List<T> =
  ArrayList<T>().also { list ->
    ArrayList<View>().also { stack ->
      if (this is ViewGroup) stack.add(this@findViewWithClazz)
      while (stack.isNotEmpty()) {
        (stack.removeAt(stack.lastIndex) as ViewGroup).children.run {
          ArrayList<View>().also { group ->
            forEach {
              if (it is ViewGroup) group.add(0, it)
              if (it is T) list += it
            }
          }
        }.also { stack.addAll(it) }
      }
    }
  }

inline fun <reified T: View> View.findViewWithStringTag(tag: String): List<T> =
  ArrayList<T>().also { list ->
    ArrayList<View>().also { stack ->
      if (this is ViewGroup) stack.add(this@findViewWithStringTag)
      while (stack.isNotEmpty()) {
        (stack.removeAt(stack.lastIndex) as ViewGroup).children.run {
          ArrayList<View>().also { group ->
            forEach {
              if (it is ViewGroup) group.add(0, it)
              if (it.tag == tag) list += it as T
            }
          }
        }.also { stack.addAll(it) }
      }
    }
  }

/**
 * 实际效果是有响应时间的长按，
 * 按压过程中可以用位移来取消长按
 */
fun View.setOnLongClickListener(clickListener: (View, Pos) -> Unit) {
  var pos: Pos? = null
  var isTiming = false
  // Bumped on every down, large move and release; the timer fires only if it still equals the
  // value it captured.
  var actionDownTag = 0
  var job: Job? = null
  val longClickTiming: (View, MotionEvent, Int) -> Unit = { v, event, downTag ->
    isTiming = true
    job = GlobalScope.launch(Dispatchers.Main) {
      delay(500)
      // 500ms 后仍是同一次按下且几乎未移动，才触发长按
      pos?.let {
        if (actionDownTag == downTag) {
          // Fires only within 9 px of the down point, since the squared distance must stay below
          // 81.
          if ((event.rawX - it.x).pow(2) + (event.rawY - it.y).pow(2) < 81f) {
            pos = Pos(event.rawX, event.rawY)
            v.performLongClick()
          }
        }
      }
      job = null
      pos = null
      isTiming = false
    }
  }
  setOnLongClickListener {
    pos?.let { RunUiFunc.runUiFunc { clickListener(this, it) } }
    true
  }
  setOnTouchListener { v, event ->
    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        actionDownTag++
        pos = Pos(event.rawX, event.rawY)
        if (!isTiming) longClickTiming(v, event, actionDownTag)
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        // Job still set means released before 500 ms, so this counts as a click; a cancel only
        // stops the timer.
        if (job != null && event.action == MotionEvent.ACTION_UP) v.performClick()
        job?.cancel()
        job = null
        pos = null
        isTiming = false
        actionDownTag++
      }
      MotionEvent.ACTION_MOVE ->
        pos?.let {
          if ((event.rawX - it.x).pow(2) + (event.rawY - it.y).pow(2) > 25f) actionDownTag++
        }
    }
    // Consuming every event stops the view's own click and long-press handling, so only the
    // performClick and performLongClick calls here trigger them.
    true
  }
}

val BaseActivity.rootView: View get() = window.decorView

fun dp2px(dp: Float) = ApplicationController.context.resources.displayMetrics.run {
  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this)
}

/**
 * Truncates: at density 2.75, 10 dp is 27.5 px and becomes 27.
 */
fun dp2px(dp: Int) = dp2px(dp.toFloat()).toInt()

/**
 * Without a distinct JVM name this extension would clash with dp2px(Float), which compiles to the
 * same static signature.
 */
@JvmName("dp2pxOf")
fun Float.dp2px() = dp2px(this)

@JvmName("dp2pxOf")
fun Int.dp2px() = dp2px(this)

fun px2dp(px: Float) = ApplicationController.context.resources.displayMetrics.run {
  px / density
}

/**
 * Truncates: 100 px at density 2.75 is about 36.36 dp and becomes 36.
 */
fun px2dp(px: Int) = px2dp(px.toFloat()).toInt()
