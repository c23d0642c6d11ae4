/*
 * Tests UserFeedbackActivity's send path and its draft. The draft lives in the SharedPreferences
 * file "UserFeedbackActivity" under "editTextView". The screen loads it into its EditText when
 * opened and writes it back trimmed when left, and a successful send removes it. submit() fills
 * the field, taps the title bar's right view and drains the main looper, so each assertion sees
 * the outcome of exactly one tap.
 */
package com.lanvilio.app.activity.myFragmentToActivity

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.data.dataClass.UserBasisData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserFeedbackActivityTest {
    companion object {
        /**
         * Lazy in the companion, so one server starts on first use and is shared by every test in
         * the class.
         */
        private val server by lazy { TestSupport.startServer() }
    }

    /**
     * A getter, so each use fetches the preferences again and sees writes the activity made.
     */
    private val drafts get() = RuntimeEnvironment.getApplication().getSharedPreferences("UserFeedbackActivity", Context.MODE_PRIVATE)

    @Before
    fun keepDatabaseOpen() { TestSupport.keepDatabaseOpen() }

    private fun open() = Robolectric.buildActivity(UserFeedbackActivity::class.java).setup()

    private val UserFeedbackActivity.input get() = findViewById<EditText>(R.id.editTextView)

    private fun UserFeedbackActivity.submit(text: String) {
        input.setText(text)
        findViewById<View>(R.id.titleView).findViewById<View>(R.id.right_view).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Y6: a signed-in user's feedback reaches the server, and its success clears the kept draft. */
    @Test
    fun sendsFeedbackAndClearsTheDraft() {
        // Reuses a user already signed in, else signs in with this phone; the user's id is needed
        // to query the server's stored feedback.
        val user = UserBasisData.getInstance() ?: TestSupport.signIn(server, "13800000134")
        // commit() writes synchronously, so the draft is stored before the activity's creation
        // reads it.
        drafts.edit().putString("editTextView", "菜谱").commit()
        val screen = open().get()
        assertEquals("菜谱", screen.input.text.toString())
        // Sent with surrounding spaces; the server receiving "菜谱太少" shows the text is trimmed
        // before sending.
        screen.submit("  菜谱太少  ")

        assertTrue(screen.isFinishing)
        // Polled, since the success toast appears only once the request completes.
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "提交反馈成功!" }
        assertEquals(listOf("菜谱太少"), server.feedbackOf(user.user_id))
        assertEquals(null, drafts.getString("editTextView", null))
    }

    /** Blank or longer than 2048 characters is refused and the screen stays; 2048 characters are sent. */
    @Test
    fun refusesBlankAndOverlongFeedback() {
        val screen = open().get()
        screen.submit("   ")
        assertEquals("输入内容为空!", ShadowToast.getTextOfLatestToast())
        // '长' is one UTF-16 char, so repeat(2049) gives exactly 2049 characters, one over the
        // limit.
        screen.submit("长".repeat(2049))
        assertEquals("内容过长!", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        screen.submit("长".repeat(2048))
        assertTrue(screen.isFinishing)
    }

    /** Leaving without sending keeps the text, trimmed, for the next visit. */
    @Test
    fun keepsAnUnsentDraft() {
        val first = open()
        first.get().input.setText(" 想要更多菜谱 ")
        // Drives the first instance to destroy so it writes the draft; the second open() is a new
        // instance that reads it back.
        first.pause().stop().destroy()
        assertEquals("想要更多菜谱", open().get().input.text.toString())
    }
}
