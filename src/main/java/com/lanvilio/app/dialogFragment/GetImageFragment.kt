/*
 * Shows a bottom-anchored dialog that gets an image from the camera or from a content picker and
 * hands it, with saveImageFile as the target, to ImageCropActivity. Each path is a chain of
 * callbacks: a click asks for a permission, onRequestPermissionsResult launches the matching
 * Intent, and onActivityResult turns the returned image into a Bitmap for the crop screen. The
 * camera path shares the ImageData file, Uri and bitmap, which onDestroy later deletes. A result
 * with request code 1024 ends the flow by dismissing the dialog.
 */
package com.lanvilio.app.dialogFragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.activity.imageCropActivity.ImageCropActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.util.toast
import java.io.File

/**
 * The host activity supplies the package manager and content resolver, and it launches the crop
 * screen; saveImageFile is passed on unchanged, and title fills titleView.
 */
class GetImageFragment(private val activity: BaseActivity, private val saveImageFile : File, private val title : String) : DialogFragment(), View.OnClickListener {

    /**
     * The PERMISSION_ codes route onRequestPermissionsResult and the REQUEST_ codes route
     * onActivityResult, so the values within each group must stay distinct.
     */
    companion object {
        const val PERMISSION_PHOTOGRAPH = 0
        const val PERMISSION_WRITE = 1
        const val REQUEST_PHOTOGRAPH = 2
        const val REQUEST_LOAD_IMAGE = 3

        /**
         * @param title 对话框对象的标题
         */
        fun show(activity: BaseActivity, saveImageFile : File, title : String) {
            val fragment = GetImageFragment(activity, saveImageFile, title)
            fragment.show(activity.supportFragmentManager, "GetImageFragment")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_get_image, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Full width, content height, a transparent background and bottom gravity make the dialog
        // sit at the bottom of the screen; this is done in onStart because the dialog window
        // exists by then.
        val dialogWindow = dialog?.window
        val lp = dialogWindow?.attributes
        dialogWindow?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialogWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp?.gravity = Gravity.BOTTOM
        dialog?.window?.attributes = lp

        requireView().findViewById<MaterialTextView>(R.id.titleView).text = this.title

        // All three options share this fragment as their listener, and onClick tells them apart by
        // view id.
        arrayOf<View>(requireView().findViewById(R.id.photograph), requireView().findViewById(R.id.selectImageToAvatar), requireView().findViewById(R.id.cancel)).let {
            for (view in it) {
                view.setOnClickListener(this)
            }
        }
    }

    /**
     * 选择图片
     */
    private fun selectImageFun(){
        // Any picker that can return an image may answer; its content Uri comes back in data.data
        // and is read in the REQUEST_LOAD_IMAGE branch.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_LOAD_IMAGE)
    }

    /**
     * 进行拍照
     */
    private fun photographFun(){
        //创建照片并保存照片
        val intent =  Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.resolveActivity(activity.packageManager)

        // The camera writes the picture to the shared ImageData Uri, so the REQUEST_PHOTOGRAPH
        // branch reads ImageData.snapImageFileBitmap instead of the result Intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageData.snapImageFileUri)
        startActivityForResult(intent, REQUEST_PHOTOGRAPH)
    }

    //对权限申请的处理
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each request asks for one permission, so only grantResults[0] is checked; an empty
        // array, as from an interrupted request, counts as denied.
        when(requestCode){
            PERMISSION_PHOTOGRAPH -> {
                if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    photographFun()
                }
                else{
                    toast("使用相机权限被拒绝")
                }
            }
            PERMISSION_WRITE -> {
                if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    selectImageFun()
                }
                else{
                    toast("读写内存卡内容权限被拒绝")
                }
            }
        }

    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        //回调成功的时候
        if (resultCode == AppCompatActivity.RESULT_OK) {
            when (requestCode) {
                //摄像头拍照
                REQUEST_PHOTOGRAPH -> {
                    ImageCropActivity.start(activity, ImageData.snapImageFileBitmap!!, saveImageFile, this)
                }

                //相册中选择图片
                REQUEST_LOAD_IMAGE -> {
                    // Both the Intent and its Uri are asserted non-null; use closes the stream
                    // after decoding, even if decoding throws.
                    val fileUri = data!!.data
                    val inputStream = activity.contentResolver?.openInputStream(fileUri!!)
                    val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }

                    ImageCropActivity.start(activity, bitmap, saveImageFile, this)
                }
                // 裁剪完成
                1024 ->{
                    dismiss()
                }
            }
        }
    }

    /**
     * 移除拍照临时缓存
     */
    override fun onDestroy() {
        super.onDestroy()
        // Deletes the camera temp file on every destroy, whether or not a photo was taken; the
        // exists check skips the case where nothing was written.
        val file = ImageData.snapImageFile
        if (file.exists()){
            file.delete()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The camera option asks for CAMERA and the picker option asks for
            // WRITE_EXTERNAL_STORAGE; the grant or denial comes back through
            // onRequestPermissionsResult with the matching code.
            requireView().findViewById<MaterialTextView>(R.id.photograph).id -> requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_PHOTOGRAPH)
            requireView().findViewById<MaterialTextView>(R.id.selectImageToAvatar).id ->
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_WRITE)
            requireView().findViewById<MaterialTextView>(R.id.cancel).id -> dismiss()
        }
    }
}
