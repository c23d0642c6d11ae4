/*
 * Hands a picture and a target file to a cropping screen through BaseActivity's shared data store,
 * not through the Intent. When the user confirms, it cuts the largest centred square from the
 * picture and writes it as a JPEG. start must be given a fragment so that the result comes back to
 * that fragment's onActivityResult. onCreate takes both entries out again with getDataAndDelete.
 */
package com.lanvilio.app.activity.imageCropActivity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import java.io.File

/**
 * Shows the picked picture as the centred square it will be cut to; 确定 saves that square into
 * the target file and reports back to the starting fragment as request code 1024, 取消 closes.
 */
class ImageCropActivity : BaseActivity() {
    companion object {
        @Suppress("DEPRECATION")
        fun start(activity: Activity, bitmap: Bitmap, saveFile: File, fragment: Fragment) {
            setData("ImageCropActivity_bitmap", bitmap)
            setData("ImageCropActivity_file", saveFile)
            fragment.startActivityForResult(Intent(activity, ImageCropActivity::class.java), 1024)
        }
    }

    private lateinit var bitmap: Bitmap
    private lateinit var saveFile: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_crop)
        // A missing entry makes the cast throw, for example when the screen is opened without
        // start.
        bitmap = getDataAndDelete("ImageCropActivity_bitmap") as Bitmap
        saveFile = getDataAndDelete("ImageCropActivity_file") as File
        findViewById<AppCompatImageView>(R.id.imageView).setImageBitmap(bitmap)
        findViewById<View>(R.id.ok).setOnClickListener(this)
        findViewById<View>(R.id.cancel).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ok -> {
                // For a 640×480 bitmap, size is 480 and the square starts at x=(640-480)/2=80,
                // y=0, so the middle 480×480 is kept.
                val size = minOf(bitmap.width, bitmap.height)
                val square = Bitmap.createBitmap(bitmap, (bitmap.width - size) / 2, (bitmap.height - size) / 2, size, size)
                // The file is always written as JPEG at quality 90, whatever its extension; use
                // closes the stream even when compress throws.
                saveFile.outputStream().use { square.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                // Only this branch sets a result, so cancel leaves the caller with
                // RESULT_CANCELED.
                setResult(RESULT_OK)
                finish()
            }
            R.id.cancel -> finish()
        }
    }
}
