/*
 * Opens the details screen of cookbook 1 under Robolectric and taps its share button, letting
 * queued main-thread work run. It then decodes aaa.jpg from the app's external image folder and
 * requires a picture with nonzero width and height.
 */
package com.lanvilio.app.data

import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.CookbookData
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode works on real pixel data, so the decoded file has a true size.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DataDetailsShareTest {
    /** F6: the details screen renders its page into a picture and shares it to QQ through the stand-in. */
    @Test
    fun sharesThePageAsAPicture() {
        // Stored before the build because setup() runs onCreate at once.
        BaseActivity.setData("DataDetailsActivity_food", CookbookData.getInstanceFromId(null, 1)!!)
        val activity = Robolectric.buildActivity(DataDetailsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.navShareIt).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val bytes = File(activity.getExternalFilesDir("image"), "aaa.jpg").readBytes()
        val picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertTrue(picture.width > 0 && picture.height > 0)
    }
}
