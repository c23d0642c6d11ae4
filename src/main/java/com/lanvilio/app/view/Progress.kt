/*
 * Default timing for an animated progress. draw(activity, true) sets startTime and endTime
 * drawTime milliseconds apart and starts a ProgressUiTask, unless drawLock is already set.
 * draw(activity, false) calls the implementer's draw() at once.
 */
package com.lanvilio.app.view

import com.lanvilio.app.base.BaseActivity

interface Progress{
    var drawLock : Boolean
    var startTime : Long
    val span : Long
        get() = endTime - startTime
    val delay : Long
        get() = span / 100
    var endTime : Long
    val progress : Float
        get() {
            // Example: a span of 1000 ms with 500 ms elapsed gives about 0.5, and delay for that
            // span is 10.
            val current = (System.currentTimeMillis() - startTime).toFloat() / span + 1.2e-05f
            // Clamp to the end progress when outside [0, endProgress]
            return if (current in 0f..endProgress) current else endProgress
        }
    var motion : Boolean
    val drawTime : Long
    val endProgress : Float
    fun draw(activity: BaseActivity, isMovement: Boolean)
    {
        this.motion = isMovement
        if (isMovement)
        {
            if(drawLock) return
            drawLock = true
            startTime = System.currentTimeMillis()
            endTime = startTime + drawTime
            ProgressUiTask(activity).setProgressView(this).execute()
        }
        else if (!isMovement)
        {
            draw()
        }
    }
    fun draw()
}
