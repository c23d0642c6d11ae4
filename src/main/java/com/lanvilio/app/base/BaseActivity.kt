/*
 * Base for the app's activities: it locks them to portrait, registers each with ActivityCollector
 * for its lifetime, and pins resources to the default configuration. Its companion keeps a shared
 * map from key to a stack of values for passing objects between screens: setData pushes a value,
 * and the getters pop or read the newest one.
 */
package com.lanvilio.app.base

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity(), View.OnClickListener {

    companion object {
        private val dataContentMap = mutableMapOf<String, MutableList<Any>>()

        @Synchronized
        fun getDataAndDelete(key: String): Any? =
            dataContentMap[key]?.removeLastOrNull()

        /**
         * Returns def when the key is absent or its stack is empty.
         */
        @Synchronized
        fun getDataAndDelete(key: String, def: Any?): Any? {
            return dataContentMap[key]?.removeLastOrNull() ?: def
        }

        /**
         * Returns the newest value and trims that key's stack down to just that value; the stack
         * must not be empty, since last() throws otherwise.
         */
        fun getDataAndOne(key: String): Any? {
            val mutableList = dataContentMap[key] ?: return null
            return mutableList.last().also {
                dataContentMap.put(key, mutableListOf(mutableList.last()))
            }
        }


        @Synchronized
        fun removeData(key: String) {
            dataContentMap.remove(key)
        }

        @Synchronized
        fun setData(key: String, value: Any) {
            val mutableList = dataContentMap.get(key) ?: mutableListOf()
            mutableList.add(value)
            dataContentMap.put(key, mutableList)
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        //在这里锁定Activity方向
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // 不恢复旧的Fragment: 多数Fragment带构造参数, 系统无法重建; 各页面在onCreate里重新创建,
        // 控件状态仍由onRestoreInstanceState恢复
        super.onCreate(null)
        ActivityCollector.addActivity(this)
    }


    override fun onDestroy() {
        super.onDestroy()
        ActivityCollector.removeActivity(this)
    }

    override fun onClick(v: View?) {

    }

    /**
     * 解决App内字体和字体大小不随系统改变的方案
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        // A fresh default Configuration has font scale 1, so each call overwrites the user's font
        // size setting before returning.
        val config = Configuration()
        config.setToDefaults()
        res.updateConfiguration(config, res.displayMetrics)
        return res
    }


}
