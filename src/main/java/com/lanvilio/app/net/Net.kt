/*
 * Reports whether the platform's active network is connected, using the application-wide context
 * and activeNetworkInfo. A null active network counts as not connected.
 */
package com.lanvilio.app.net

import android.content.Context
import android.net.ConnectivityManager
import com.lanvilio.app.base.ApplicationController

/**
 * 网络状态
 */
object Net {
    // 平台报告的当前网络是否已连接
    @Suppress("DEPRECATION")
    fun isHaveNetwork(): Boolean {
        val manager = ApplicationController.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
