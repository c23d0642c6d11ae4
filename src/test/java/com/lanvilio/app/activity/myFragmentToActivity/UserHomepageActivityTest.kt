/*
 * Runs one end-to-end avatar and rename flow on UserHomepageActivity. After signing in, it types a
 * new name, opens the GetImageFragment dialog and answers the gallery's ACTION_GET_CONTENT request
 * with a generated PNG registered on the shadow ContentResolver. It then builds ImageCropActivity
 * from the crop intent and feeds its result back. Submitting must update the stored user's name
 * and avatar MD5. Deleting the avatar file then makes the bitmap read return null until the same
 * bytes are fetched back from the server. Native graphics mode gives real Bitmap encoding and
 * decoding.
 */
package com.lanvilio.app.activity.myFragmentToActivity

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.imageCropActivity.ImageCropActivity
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.util.createImageMd5
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UserHomepageActivityTest {
    /** Renames, picks a picture from the gallery and crops it; both reach the server, and a lost avatar file is fetched back. */
    @Test
    fun renameAndAvatarRoundTrip() {
        val server = TestSupport.startServer()
        TestSupport.signIn(server, "13800000061")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(UserHomepageActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.userNameVIew).setText("小芒")
        activity.findViewById<View>(R.id.userAvatarImage).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Found by tag only after the looper ran the click, since showing a DialogFragment is
        // posted.
        val dialog = activity.supportFragmentManager.findFragmentByTag("GetImageFragment") as DialogFragment
        dialog.requireView().findViewById<View>(R.id.selectImageToAvatar).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val picture = ByteArrayOutputStream().also {
            // A 40×30 solid red PNG; PNG ignores the quality argument, so the bytes depend only on
            // the pixels.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://gallery/picture.png")
        // Registered before the result is delivered, so the activity's read of this uri returns
        // these bytes.
        shadowOf(activity.contentResolver).registerInputStream(uri, picture.inputStream())
        // The first activity started for a result is the gallery pick; the next one, popped below,
        // is the crop.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(Looper.getMainLooper()).idle()

        val crop = shadowOf(activity).nextStartedActivityForResult
        // Robolectric does not run started activities, so the crop screen is built from the
        // captured intent and its ok is tapped here. The result is then delivered with null data.
        Robolectric.buildActivity(ImageCropActivity::class.java, crop.intent).setup().get().findViewById<View>(R.id.ok).performClick()
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        // The picker dialog is dismissed once the crop result arrives.
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("GetImageFragment"))

        // Read after cropping and before submit; the MD5 of these bytes is what the user record
        // must carry.
        val avatar = ImageData.userAvatarFile.readBytes()
        activity.findViewById<View>(R.id.submit).performClick()
        // Submit completes asynchronously, so the stored name is polled for.
        TestSupport.waitUntil { UserBasisData.getInstance()!!.user_name == "小芒" }
        assertEquals(createImageMd5(avatar), UserBasisData.getInstance()!!.user_avatar_md5)

        // A missing avatar file is downloaded again
        TestSupport.waitUntil { server.hasImage(createImageMd5(avatar)) }
        ImageData.userAvatarFile.delete()
        // With the file gone, reading the bitmap gives null, and the lines below show the file
        // then comes back byte for byte.
        assertEquals(null, ImageData.userAvatarFileBitmap)
        TestSupport.waitUntil { ImageData.userAvatarFile.exists() }
        assertArrayEquals(avatar, ImageData.userAvatarFile.readBytes())
        server.stop()
    }
}
