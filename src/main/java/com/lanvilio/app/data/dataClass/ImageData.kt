/*
 * Loads, saves and locates bitmaps, from bundled assets and from files under the app's external
 * files directory. Food images choose their source by creator id: ids below 1 read bundled assets,
 * and others read the userImageFile directory. When a user image file is absent, a server download
 * is requested and the default image is returned for now. Fixed-name files under the "image"
 * directory (snapshot, avatar, cookbook, food and food element drafts) each pair a File getter
 * with a Bitmap getter that yields null until the file exists. Most external-file helpers assert
 * getExternalFilesDir with !!, so they throw when it returns null.
 */
package com.lanvilio.app.data.dataClass

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import com.lanvilio.app.base.ApplicationController
import com.lanvilio.app.net.RequestsUtil
import com.lanvilio.app.util.createMd5
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer

class ImageData {
    /**
     * All members live in this companion object, so callers use them statically and no instance
     * state exists.
     */
    companion object {

        // 默认食物图片
        private val defImageBitmap = getFoodCategoryBitmap("image_def_food_image")

        // 获取食物图片
        fun getFoodImageBitmap(imageMd5: String, creatorUserId: Int): Bitmap {
            // 根据用户id(自带) 选择本地图片 或 服务器下载的图片 · 返回
            val userFoodImageFileBitmap: Bitmap
            // Ids below 1 select bundled images, e.g. creatorUserId 0 with md5 "abc" opens asset
            // food_image/abc. A missing asset (an exception) or undecodable data both yield the
            // default.
            if (creatorUserId < 1) {
                try {
                    userFoodImageFileBitmap = BitmapFactory.decodeStream(ApplicationController.context.assets.open("food_image/$imageMd5"))
                        ?: return defImageBitmap
                } catch (e: Exception) {
                    return defImageBitmap
                }
            }
            else {
                // Null here covers a blank md5, an absent file (a download is then requested) and
                // an undecodable file. A later call sees the image only once a file with this md5
                // name has been written, as setUserImageFile does.
                userFoodImageFileBitmap = getUserImageFileBitmap(imageMd5) ?: return defImageBitmap
            }

            return userFoodImageFileBitmap

        }

        // 用户图片文件地址·获取 -> 文件
        private fun getUserImageFile(imageMd5: String): File? {
            // Blank or whitespace-only names stop here, before any disk lookup or server request.
            if (imageMd5.trim() == "") return null

            // The file name is the md5 itself, the same naming setUserImageFile writes with.
            val foodImageDir = File(ApplicationController.context.getExternalFilesDir("userImageFile")!!.absolutePath, imageMd5)

            if (foodImageDir.exists()) {
                return foodImageDir
            }
            else {
                // 本地无此图片 请求服务器
                RequestsUtil.getOtherImage(UserBasisData.getInstance()!!, imageMd5)
                // Nothing records pending requests, so each call for an md5 that is still missing
                // sends another request. getInstance()!! throws when no user instance exists.
                return null
            }
        }

        // 用户图片文件地址·获取 -> 位图
        private fun getUserImageFileBitmap(imageMd5: String): Bitmap? {
            if (imageMd5.trim() == "") return null

            val userImageFile = getUserImageFile(imageMd5) ?: return null

            // use closes the stream even if decoding throws; decodeStream can still return null
            // for bad data.
            return userImageFile.inputStream().use { BitmapFactory.decodeStream(it) }
        }


        // 获取程序图片·位图
        fun getAppImageBitmap(imageName: String): Bitmap {
            // Unlike getFoodImageBitmap, exceptions from assets.open are not caught; only a null
            // decode falls back to the default.
            return BitmapFactory.decodeStream(ApplicationController.context.assets.open("app_image/$imageName"))
                ?: defImageBitmap
        }

        // 获取食材分类图片·位图
        fun getFoodCategoryBitmap(imageName: String): Bitmap {
            return BitmapFactory.decodeStream(ApplicationController.context.assets.open("food_category/$imageName"))
                ?: defImageBitmap
        }

        // 用户图片文件夹·获取
        fun getUserImageDir(): File {
            val userImageFileDir = File(ApplicationController.context.getExternalFilesDir("userImageFile")!!.absolutePath)
            // The result of mkdir is ignored; the directory is returned whether or not creation
            // succeeded.
            if (!userImageFileDir.exists()) userImageFileDir.mkdir()

            return userImageFileDir
        }

        // 用户图片·保存
        fun setUserImageFile(imageByteArray: ByteArray, imageMd5: String) {
            // Overwrites any file with the same name; the bytes are not checked against the md5.
            File(ApplicationController.context.getExternalFilesDir("userImageFile")!!.absolutePath, imageMd5).writeBytes(imageByteArray)
        }

        // 图片·文件地址·获取
        fun getSnapImageFileUri(): Uri {
            // The authority must match a FileProvider declared for the app whose paths cover the
            // external "image" directory, or getUriForFile throws.
            return FileProvider.getUriForFile(
                ApplicationController.context,
                "com.lanvilio.app.provider",
                getSnapImageFile()
            )
        }

        // 图片·文件地址·获取
        fun getSnapImageFile(): File {
            // One fixed name, so each new snapshot replaces the previous one.
            return File(ApplicationController.context.getExternalFilesDir("image")!!.absolutePath, "snapImageFile")
        }

        // 图片·位图·获取
        @Throws(FileNotFoundException::class)
        fun getSnapImageFileBitmap(): Bitmap? {
            val imageFile = getSnapImageFile()

            // The file can vanish between exists() and opening it, so inputStream may still throw
            // FileNotFoundException, hence @Throws.
            return if (imageFile.exists()) imageFile.inputStream().use { BitmapFactory.decodeStream(it) }
            else null
        }


        // 用户头像·文件地址·获取
        fun getUserAvatarFile(): File {
            return File(ApplicationController.context.getExternalFilesDir("image")!!.absolutePath, "userAvatar")
        }

        // 用户头像·图像·获取
        fun getUserAvatarFileBitmap(): Bitmap? {
            val userAvatarFile = getUserAvatarFile()

            // If the file is present it is decoded. Otherwise a download is requested only when a
            // user exists with a non-empty avatar md5, and this call returns null either way.
            return if (userAvatarFile.exists()) {
                userAvatarFile.inputStream().use { BitmapFactory.decodeStream(it) }
            }
            else {
                val userData = UserBasisData.getInstance()
                if (userData != null && userData.user_avatar_md5 != "") {
                    // 本地无此图片 请求服务器
                    RequestsUtil.getUserAvatar(userData)
                }
                null
            }
        }

        // 创建食谱·图片·文件地址·获取
        fun getCreateCookbookImageFile(): File {
            return File(ApplicationController.context.getExternalFilesDir("image")!!.absolutePath, "createCookbookImage")
        }

        // 创建食谱·图片·位图·获取
        fun getCreateCookbookImageFileBitmap(): Bitmap? {
            val imageFile = getCreateCookbookImageFile()

            return if (imageFile.exists()) imageFile.inputStream().use { BitmapFactory.decodeStream(it) }
            else null
        }

        // 创建食材·图片·文件地址·获取
        fun getCreateFoodImageFile(): File {
            return File(ApplicationController.context.getExternalFilesDir("image")!!.absolutePath, "createFoodImage")
        }

        // 创建食材·图片·位图·获取
        fun getCreateFoodImageFileBitmap(): Bitmap? {
            val imageFile = getCreateFoodImageFile()

            return if (imageFile.exists()) imageFile.inputStream().use { BitmapFactory.decodeStream(it) }
            else null
        }


        // 创建食品·图片·文件地址·获取
        fun getCreateFoodElementImageFile(): File {
            return File(ApplicationController.context.getExternalFilesDir("image")!!.absolutePath, "createFoodElementImage")
        }

        // 创建食品·图片·位图·获取
        fun getCreateFoodElementImageFileBitmap(): Bitmap? {
            val imageFile = getCreateFoodElementImageFile()

            return if (imageFile.exists()) imageFile.inputStream().use { BitmapFactory.decodeStream(it) }
            else null
        }

        // 保存图片文件
        fun saveImageFile(byteArray: ByteArray) : String {
            // The content md5 names the file, so identical bytes map to the same file in the
            // "image" directory.
            val imageMd5 = byteArray.createMd5()
            // 保存到本地文件
            val imageFile = File(ApplicationController.context.getExternalFilesDir("image")!!.absolutePath, imageMd5)
            imageFile.writeBytes(byteArray)

            return imageMd5
        }

        // 让服务器同步所有图片MD5
        fun syncAllImage() {
            // A null listFiles result becomes an empty list, so the server check is still sent.
            val imageFiles = getUserImageDir().listFiles()?.filterNotNull() ?: listOf()
            RequestsUtil.checkServerImage(UserBasisData.getInstance()!!, imageFiles)
        }


        // 保存·更新头像·文件
        fun setUserAvatarFile(image: ByteArray, newImageMd5: String) {
            // The file is written before the md5 is stored. With no user instance, the file
            // changes but no md5 is recorded.
            getUserAvatarFile().writeBytes(image)

            // 更新 头像MD5
            UserBasisData.getInstance()?.apply {
                user_avatar_md5 = newImageMd5
                update()
            }
        }


        /**
         * 工具方法，将Bitmap转换为ByteArray
         */
        fun bitmap2ByteArray(bitmap: Bitmap): ByteArray {
            // 创建ByteBuffer
            val buffer = ByteBuffer.allocate(bitmap.byteCount)

            // 把 Bitmap 的像素信息复制到 ByteBuffer
            bitmap.copyPixelsToBuffer(buffer)
            // Returns raw pixels, not an encoded image: a 100x100 ARGB_8888 bitmap gives 40000
            // bytes. Width, height and config are not included, so BitmapFactory cannot decode the
            // result.
            return buffer.array()
        }


        // 删除本地数据
        fun clearAllData() {
            // Deletes the returned directory and everything under it; when it is null, nothing
            // happens.
            ApplicationController.context.getExternalFilesDir("")?.deleteRecursively()
        }

        // 属性形式, 与同名的 get 函数相同
        @get:JvmName("userImageDir") val userImageDir: File get() = getUserImageDir()
        /**
         * Each property calls its getter on every read, so reading a bitmap property twice decodes
         * twice and may request twice.
         */
        @get:JvmName("snapImageFileUri") val snapImageFileUri: Uri get() = getSnapImageFileUri()
        @get:JvmName("snapImageFile") val snapImageFile: File get() = getSnapImageFile()
        @get:JvmName("snapImageFileBitmap") val snapImageFileBitmap: Bitmap? get() = getSnapImageFileBitmap()
        @get:JvmName("userAvatarFile") val userAvatarFile: File get() = getUserAvatarFile()
        @get:JvmName("userAvatarFileBitmap") val userAvatarFileBitmap: Bitmap? get() = getUserAvatarFileBitmap()
        @get:JvmName("createFoodImageFile") val createFoodImageFile: File get() = getCreateFoodImageFile()
        @get:JvmName("createFoodImageFileBitmap") val createFoodImageFileBitmap: Bitmap? get() = getCreateFoodImageFileBitmap()
        @get:JvmName("createFoodElementImageFile") val createFoodElementImageFile: File get() = getCreateFoodElementImageFile()
        @get:JvmName("createFoodElementImageFileBitmap") val createFoodElementImageFileBitmap: Bitmap? get() = getCreateFoodElementImageFileBitmap()

    }
}
