/*
 * Runs a blocking task in the background with a time limit.
 */
package com.lanvilio.app.util

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

class OutTimeTask(private val outTime: Long = 3000L, private val task: () -> Unit){
    /**
     * Returns right after launching in GlobalScope and does not wait. After outTime ms (default
     * 3000), the timeout cancels the task and interrupts its thread.
     */
    suspend fun start(){
        GlobalScope.launch {
            withTimeout(outTime){
                runInterruptible { task() }
            }
        }
    }
}
