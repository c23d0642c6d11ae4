/*
 * Drives GetImageFragment through its camera and gallery paths under Robolectric, acting as the
 * outside apps by answering each started activity with receiveResult. The crop step runs by
 * building ImageCropActivity from the intent the dialog starts. The @Before method builds a
 * BaseActivity and fixes a target file that is not created up front, so a later check can show
 * that nothing was written to it. Every click and result is followed by idling the main looper,
 * because fragment transactions and posted work only run then. The dialog is found by its
 * "GetImageFragment" tag, so a null lookup means it has closed.
 */
package com.lanvilio.app.dialogFragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.imageCropActivity.ImageCropActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.ImageData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GetImageFragmentTest {
    private lateinit var activity: BaseActivity
    private lateinit var target: File

    @Before
    fun host() {
        TestSupport.keepDatabaseOpen()
        activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        // The file lives in the activity's external "image" directory but is not created here; the
        // cancel test depends on it still not existing at the end.
        target = File(activity.getExternalFilesDir("image"), "target")
    }

    /**
     * Runs every task queued on the main looper, so fragment commits, permission results and
     * posted callbacks finish before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Nullable cast: the lookup returns null once the dialog is dismissed, and the tests assert
     * closing that way.
     */
    private fun dialog() = activity.supportFragmentManager.findFragmentByTag("GetImageFragment") as DialogFragment?

    private fun tap(id: Int) = dialog()!!.requireView().findViewById<View>(id).performClick().also { idle() }

    /** Y7: a picture taken with the camera is cropped to its centred square into the target file, and the dialog closes. */
    @Test
    fun takesAPictureAndCropsItIntoTheTargetFile() {
        // The third argument becomes the dialog's title, which the next assertion reads from
        // R.id.titleView.
        GetImageFragment.show(activity, target, "设置菜肴图片")
        idle()
        assertEquals("设置菜肴图片", dialog()!!.requireView().findViewById<TextView>(R.id.titleView).text.toString())
        // 拍照 with the camera allowed; the "camera" writes a 60×40 picture (blue, red 10 px at each side) where it was told
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Because CAMERA is already granted, the tap starts the capture intent directly and does
        // not request a permission.
        tap(R.id.photograph)
        // The popped intent is later passed back to receiveResult, which matches it to its request
        // code, so the result reaches the request that started it.
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        assertEquals(ImageData.snapImageFileUri, capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))
        // mkdirs because the directory may not exist yet in a fresh test file system.
        ImageData.snapImageFile.apply { parentFile!!.mkdirs() }.outputStream().use {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply {
                eraseColor(Color.BLUE)
                // Red covers x 0–9 and 50–59. A centred 40×40 square of a 60×40 picture spans x
                // 10–49, so a correct crop holds only blue.
                for (x in (0 until 10) + (50 until 60)) for (y in 0 until 40) setPixel(x, y, Color.RED)
            }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // A camera that wrote to EXTRA_OUTPUT returns RESULT_OK with no data intent, so null is
        // passed.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        idle()
        val crop = shadowOf(activity).nextStartedActivityForResult
        // The crop screen is built from the dialog's own intent, so it reads the same extras.
        val cropScreen = Robolectric.buildActivity(ImageCropActivity::class.java, crop.intent).setup().get()
        cropScreen.findViewById<View>(R.id.ok).performClick()

        assertTrue(cropScreen.isFinishing)
        val saved = target.inputStream().use { BitmapFactory.decodeStream(it) }
        // The square side is the shorter edge: min(60, 40) = 40.
        assertEquals(40 to 40, saved.width to saved.height)
        // Columns 0 and 39 are the crop's outer edges; they would be red if the crop were taken
        // from the left edge and not the centre.
        assertTrue(listOf(0, 39).all { Color.red(saved.getPixel(it, 20)) < 60 && Color.blue(saved.getPixel(it, 20)) > 200 })
        // Only after the crop result comes back does the dialog close and remove the snapshot
        // file, which is checked next.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null)
        idle()
        assertNull(dialog())
        assertFalse(ImageData.snapImageFile.exists())
    }

    /** A refused permission is told; a picture picked from the gallery but not cropped leaves the target alone; 取消 closes. */
    @Test
    fun refusedPermissionsUncroppedPickAndCancel() {
        GetImageFragment.show(activity, target, "修改头像")
        idle()
        // Each entry asks for its own permission, and each refusal shows its own toast.
        for ((entry, toast) in listOf(R.id.photograph to "使用相机权限被拒绝", R.id.selectImageToAvatar to "读写内存卡内容权限被拒绝")) {
            tap(entry)
            // Robolectric shows no system prompt, so the recorded request is answered by hand with
            // every permission denied.
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            idle()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }

        // With storage granted, the gallery entry starts the picker and skips the permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        tap(R.id.selectImageToAvatar)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", pick.intent.action to pick.intent.type)
        val picture = Uri.parse("content://gallery/1.png")
        val bytes = ByteArrayOutputStream().also { Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Makes the content resolver return these 30×50 PNG bytes when the fake gallery Uri is
        // opened.
        shadowOf(activity.contentResolver).registerInputStream(picture, bytes.toByteArray().inputStream())
        // The picked picture comes back in the result's data, as a content picker returns it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
        idle()
        val crop = shadowOf(activity).nextStartedActivityForResult
        val cropScreen = Robolectric.buildActivity(ImageCropActivity::class.java, crop.intent).setup().get()
        cropScreen.findViewById<View>(R.id.cancel).performClick()
        assertTrue(cropScreen.isFinishing)
        // Canceling the crop must leave the target file absent.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertFalse(target.exists())
        // Cancel closes the dialog; tap already idles, so the lookup sees the dismissal.
        tap(R.id.cancel)
        assertNull(dialog())
    }
}
