/*
 * Runs a callback runNumber times on a GlobalScope coroutine, waiting delayTime after each run.
 * Optional start and end hooks are set through chainable setters before start is called. The
 * callback receives the timer and the zero-based run index, so it can stop the timer from inside.
 * endTask stops further runs but still calls the end hook, while cancelTask returns without
 * calling it.
 */
package com.lanvilio.app.util

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 定时任务实现类
 * 异步执行
 * 可指定定时器定时异步重复执行
 * 可停止
 * */
class TimerTask(
    /**
     * 执行次数
     * */
    private var runNumber: Int,
    /**
     * 每一次执行间隔
     * */
    private val delayTime: Long,
    /**
     * 每次执行耗时的操作,不建议耗时过长
     * 耗时操作请异步执行
     * 不是耗时程序,建议直接放在当前位置(任务中的任务)
     * */
    private val task: ((TimerTask, Int) -> Unit)? = null
) {

    /**
     * 是否结束任务
     * */
    private var isEnd: Boolean = false

    /**
     * 是否取消任务
     * */
    private var isCancel: Boolean = false

    private var startTask: (() -> Unit)? = null
    private var endTask: (() -> Unit)? = null

    /**
     * 开始任务
     * 是异步的
     * @param startDelay 开始前延迟的时间
     * */
    fun start(startDelay: Long = 0): Job {
        val timerJob = GlobalScope.launch {
            delay(startDelay)
            startTask?.invoke()
            // A runNumber of 3 gives the indices 0, 1 and 2; zero or a negative count skips
            // straight to the end hook.
            for (i in 0 until runNumber) {
                // The flags are checked once per loop, so a stop only takes effect before the next
                // run.
                if (isCancel) {
                    return@launch
                } else if (isEnd) {
                    break
                }
                task?.invoke(this@TimerTask, i)
                // The delay also follows the last run, so the end hook fires delayTime after the
                // final callback.
                delay(delayTime)
            }
            endTask?.invoke()
        }
        return timerJob
    }

    /**
     * 设置开始执行时的操作
     * 执行的线程不一定是主线程
     * 建议用于少量的操作,耗时操作请异步执行
     * */
    fun setStartTask(startTask: (() -> Unit)? = null): TimerTask {
        this.startTask = startTask
        return this
    }

    /**
     * 设置结束执行时的操作
     * 执行的线程不一定是主线程
     * 建议用于少量的操作,耗时操作请异步执行
     * */
    fun setEndTask(endTask: (() -> Unit)? = null): TimerTask {
        this.endTask = endTask
        return this
    }

    /**
     * 提前结束任务
     * */
    fun endTask() {
        isEnd = true
    }

    /**
     * 取消任务
     * */
    fun cancelTask() {
        isCancel = true
    }
}
