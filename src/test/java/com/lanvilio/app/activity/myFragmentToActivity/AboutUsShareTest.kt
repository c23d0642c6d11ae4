package com.lanvilio.app.activity.myFragmentToActivity

import android.os.Looper
import android.view.View
import com.lanvilio.app.R
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutUsShareTest {
    /** F6: 推荐给好友 shares the app to QQ through the stand-in, which reports back to the screen's listener. */
    @Test
    fun recommendToFriendsSharesToQQ() {
        val activity = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        val answers = mutableListOf<String>()
        AboutUsActivity::class.java.getDeclaredField("listener").apply { isAccessible = true }.set(activity, object : IUiListener {
            override fun onComplete(response: Any?) { answers += "complete" }
            override fun onError(error: UiError?) { answers += "error" }
            override fun onCancel() { answers += "cancel" }
            override fun onWarning(code: Int) { answers += "warning" }
        })
        activity.findViewById<View>(R.id.recommendToFriends).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("complete"), answers)
    }
}
