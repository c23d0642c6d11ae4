/*
 * Redraws a Progress view at intervals set by the view's delay, until the view's endTime passes or
 * the activity is finishing, then ends the task and clears the view's drawLock. setProgressView
 * must be called before the task runs, because executeTask reads the lateinit field.
 */
package com.lanvilio.app.view

import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.util.UiTask
import kotlinx.coroutines.delay

class ProgressUiTask(private val activity: BaseActivity) : UiTask<Unit, Unit>() {
    private lateinit var mProgressView: Progress

    fun setProgressView(progress: Progress): ProgressUiTask {
        this.mProgressView = progress

        return this
    }

    override suspend fun executeTask() {
        while (!activity.isFinishing) {
            // The time is checked before each draw, so no frame is drawn once endTime is reached.
            if (System.currentTimeMillis() >= mProgressView.endTime)
                break

            toUpdateUi(Unit)

            delay(mProgressView.delay)
        }

        toEndTask(Unit)
    }

    override fun updateUi(uiParams: Unit) {
        if (!activity.isFinishing) {
            mProgressView.draw()
        }
    }

    override fun endTask(endParams: Unit) {
        super.endTask(endParams)
        mProgressView.drawLock = false
    }
}
