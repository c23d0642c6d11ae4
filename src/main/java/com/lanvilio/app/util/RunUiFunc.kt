/*
 * Runs functions on the main thread from any thread.
 */
package com.lanvilio.app.util

import android.os.Handler
import android.os.Looper
import android.os.Message

class RunUiFunc {
    companion object{
        /**
         * Created lazily and bound to the main looper, so handleMessage always runs on the UI
         * thread.
         */
        private val handler by lazy {
            object : Handler(Looper.getMainLooper()){
                override fun handleMessage(msg: Message) {
                    // each message carries its own function, so queued calls are not overwritten
                    @Suppress("UNCHECKED_CAST")
                    (msg.obj as? () -> Unit)?.invoke()
                }
            }
        }

        /**
         * Each function is wrapped as a message's obj. Messages are run in the order they were
         * sent.
         */
        fun runUiFunc(func : () -> Unit){
            synchronized(this.handler){
                this.handler.sendMessage(Message().apply { obj = func })
            }
        }
    }
}
