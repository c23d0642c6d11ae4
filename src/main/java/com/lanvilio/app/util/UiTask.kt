/*
 * Base class for background work that reports progress to the main thread. execute runs
 * executeTask on GlobalScope, and the subclass calls toUpdateUi from there. toUpdateUi posts the
 * value through a main-looper Handler, so updateUi runs on the UI thread. Status goes from PENDING
 * to RUNNING to FINISHED, and FINISHED is set when executeTask returns or throws, when cancel is
 * called, or by toEndTask.
 */
package com.lanvilio.app.util

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.os.Message

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * UI任务实现类
 * 用于不阻塞UI的耗时程序执行
 *
 * UiParams是UI更新时传参
 * EndParams是程序运行完时传参
 * */
abstract class UiTask<UiParams, EndParams> {

    companion object {
        enum class Status {
            PENDING,
            RUNNING,
            FINISHED
        }
    }

    private var job: Job? = null

    private val mHandler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // The value travels in Message.obj, and this cast is unchecked because of type
            // erasure.
            updateUi(msg.obj as UiParams)
        }

        fun sendUiParamsMessage(uiParams: UiParams) {
            val message = Message()
            message.obj = uiParams
            sendMessage(message)
        }
    }

    private var mStatus = Status.PENDING


    fun getStatus() = mStatus

    fun execute() {
        job = GlobalScope.launch {
            try {
                mStatus = Status.RUNNING
                executeTask()
            } finally {
                // The finally block marks the task FINISHED even when executeTask throws or is
                // cancelled.
                mStatus = Status.FINISHED
            }
        }
    }

    fun cancel() {
        mStatus = Status.FINISHED
        // job is null until execute has been called, so cancelling a task that never started only
        // changes its status.
        job?.cancel()
    }

    /**
     * 主线程中执行的任务
     * 类似于handle
     * */
    protected abstract fun updateUi(uiParams: UiParams)

    /**
     * 执行的任务
     * 异步任务
     * */
    protected abstract suspend fun executeTask()

    /**
     * 异步执行的任务更新UI
     * */
    protected fun toUpdateUi(uiParams: UiParams) {
        mHandler.sendUiParamsMessage(uiParams)
    }

    /**
     * 程序运行结束的操作
     * 不一定在主线程中执行
     * */
    protected open fun endTask(endParams: EndParams) {
    }

    /**
     * 任务执行的最后,调用endTask并改变状态
     * */
    protected fun toEndTask(endParams: EndParams) {
        try {
            // endTask runs on whichever thread calls toEndTask, which is usually the background
            // coroutine.
            endTask(endParams)
        } finally {
            mStatus = Status.FINISHED
        }
    }
}
