/*
 * Runs a stored lambda on GlobalScope after an optional delay. Each call to start launches a new
 * coroutine, so the same task can run again or overlap.
 */
package com.lanvilio.app.util

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 任务实现类
 * 可重复执行
 * */
class Task(private val task: () -> Unit) {
    /**
     * 开始任务
     * 是异步的
     * @param startDelay 开始前延迟的时间
     * */
    fun start(startDelay: Long = 0): Job {
        val taskJob = GlobalScope.launch {
            delay(startDelay)
            task()
        }
        return taskJob
    }
}
