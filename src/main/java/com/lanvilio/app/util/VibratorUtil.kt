/*
 * Cancels any ongoing vibration, then plays one short buzz: a plain 100 ms vibration below API 26,
 * otherwise a waveform.
 */
package com.lanvilio.app.util

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

import com.lanvilio.app.base.ApplicationController

fun vibrator() {
  ApplicationController.context
      .getSystemService(Context.VIBRATOR_SERVICE)
      .let { it as Vibrator }
      .let { vibrator ->
        vibrator.cancel()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          vibrator.vibrate(100)
        } else {
          val t = 20
          vibrator.vibrate(
              VibrationEffect.createWaveform(LongArray(t) {
                // Twenty steps alternate 1 and 2 ms, each at amplitude 88, and the -1 repeat index
                // plays the pattern once.
                1L + it % 2
              }, Array(t) { 88 }.toIntArray(),
                  -1
              )
          )
        }
      }
}
