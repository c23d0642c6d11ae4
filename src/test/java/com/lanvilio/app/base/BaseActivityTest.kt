package com.lanvilio.app.base

import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.MainActivity
import com.lanvilio.app.activity.loginActivity.PhoneNumberLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** BaseActivity's data stack and ActivityCollector. */
@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {
    @Before
    fun keepDatabaseOpen() { TestSupport.keepDatabaseOpen() }

    @Test
    fun dataStackPopsNewestFirstAndFallsBackToDefault() {
        BaseActivity.setData("stack", "a")
        BaseActivity.setData("stack", "b")
        assertEquals("b", BaseActivity.getDataAndDelete("stack"))
        assertEquals("a", BaseActivity.getDataAndDelete("stack"))
        assertNull(BaseActivity.getDataAndDelete("stack"))
        assertEquals("def", BaseActivity.getDataAndDelete("stack", "def"))
        assertEquals("def", BaseActivity.getDataAndDelete("missing", "def"))
    }

    @Test
    fun dataAndOneKeepsOnlyTheNewest() {
        listOf("a", "b", "c").forEach { BaseActivity.setData("one", it) }
        assertEquals("c", BaseActivity.getDataAndOne("one"))
        assertEquals("c", BaseActivity.getDataAndOne("one"))
        assertEquals("c", BaseActivity.getDataAndDelete("one"))
        assertNull(BaseActivity.getDataAndDelete("one"))
        assertNull(BaseActivity.getDataAndOne("none"))
    }

    @Test
    fun finishAllToLoginFinishesEveryLiveActivityAndOpensLoginFromTheOldest() {
        val gone = Robolectric.buildActivity(BaseActivity::class.java).setup()
        val oldest = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        val newest = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        gone.pause().stop().destroy()
        ActivityCollector.finishAllToLogin()
        assertTrue(oldest.isFinishing && newest.isFinishing)
        assertFalse(gone.get().isFinishing)
        assertEquals(PhoneNumberLoginActivity::class.java.name, shadowOf(oldest).nextStartedActivity.component!!.className)
        // the list was emptied: a later call reaches only activities registered since
        val later = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        ActivityCollector.finishAllToMain()
        assertTrue(later.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(later).nextStartedActivity.component!!.className)
        assertNull(shadowOf(oldest).nextStartedActivity)
    }
}
