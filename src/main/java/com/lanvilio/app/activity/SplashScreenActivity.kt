/*
 * Shows the splash layout, then from a background coroutine opens the main screen, hides the
 * splash frame on the UI thread and closes itself so Back does not return here.
 */
package com.lanvilio.app.activity

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

//启动页
class SplashScreenActivity : BaseActivity() {

    /**
     * When true, the splash waits 2333 ms before leaving.
     */
    private val isHuaWei = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        findViewById<FrameLayout>(R.id.splashScreen_).visibility = View.VISIBLE
        startSplash()
    }

    private fun startSplash() {
        GlobalScope.launch {
            if (isHuaWei) {
                delay(2333)
            }
            MainActivity.startActivity(this@SplashScreenActivity)
            // GlobalScope.launch runs off the main thread, so the view change is posted to the UI
            // thread.
            runOnUiThread { findViewById<FrameLayout>(R.id.splashScreen_).visibility = View.GONE }
            finish()
        }
    }

}
