/*
 * Collects a food's name, unit (g or ml), nutrient values and two pictures, stores them as a new
 * food record, then opens that record's detail screen. Unfinished input survives between visits.
 * onCreate restores a draft from a private SharedPreferences file, onDestroy writes it back unless
 * an upload succeeded, and a successful upload clears the file. Nutrient rows are found once,
 * lazily, by walking the layout for views tagged "elementInput". Each row's label text is both the
 * nutrient name given to the record and its preferences key. The two picture files are filled by
 * GetImageFragment and shown again in onResume.
 */
package com.lanvilio.app.activity.homeFragmentToActivity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.children

import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.DataDetailsActivity
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.enumClass.FoodBasisUnitState
import com.lanvilio.app.dialogFragment.GetImageFragment
import com.lanvilio.app.util.isDouble
import com.lanvilio.app.util.toast
import com.lanvilio.app.util.createImageMd5
import com.lanvilio.app.view.CheckedTextView
import com.lanvilio.app.view.TitleView
import com.lanvilio.app.view.test.AddImage

/*
* 上传一个食品的活动.
*
* **/

class FoodUploadActivity : BaseActivity() {
    /*
    * 食物元素输入视图列表.
    *
    * `每个元素输入视图都是一个LinearLayout`.
    *
    * 格式为: LinearLayout => [MaterialTextView, AppCompatEditText].
    *
    * **/
    private val elementInputList by lazy {
        // First read in initViewData, after setContentView, so the root view exists. A group's
        // matching children are collected together before its sub-groups are searched, and earlier
        // sub-groups come before later ones.
        findViewById<LinearLayoutCompat>(R.id.elementInputRootView).allViewToList<LinearLayoutCompat> { tag == "elementInput" }
    }
    // 指示是否保存视图数据
    private var isSave = true


    
    ///////////////////////////////////////////////////////////////////////////
    // view data
    ///////////////////////////////////////////////////////////////////////////
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_food_upload)
        initTitleView()
        initViewData()
    }

    // 初始化标题视图
    private fun initTitleView() {
        // The right title button runs the whole upload.
        findViewById<TitleView>(R.id.titleView).setFinishClickListener(this)
        findViewById<TitleView>(R.id.titleView).setRightViewClickListener {
            // The !! throws if no UserBasisData instance exists.
            val userBasisData = UserBasisData.getInstance()!!
            val foodName = findViewById<AppCompatEditText>(R.id.foodNameEditView).text.toString().trim()
            val foodBasisUnitState = if (findViewById<CheckedTextView>(R.id.g).isChecked) { FoodBasisUnitState.G }
            else if (findViewById<CheckedTextView>(R.id.ml).isChecked) { FoodBasisUnitState.ML }
            else null
            // Each picture file is optional. A missing file gives null bytes and an empty MD5
            // string.
            val imageFile = ImageData.createFoodImageFile
            val imageBytes = if (imageFile.exists()) imageFile.readBytes() else null
            val imageMD5 = if (imageBytes == null) "" else createImageMd5(imageBytes)
            val imageFile2 = ImageData.createFoodElementImageFile
            val imageBytes2 = if (imageFile2.exists()) imageFile2.readBytes() else null
            val imageMD52 = if (imageBytes2 == null) "" else createImageMd5(imageBytes2)
            // Pictures go through saveImageFile before any checks. setUserImageFile is called only
            // after every check below passes.
            if (imageBytes != null) ImageData.saveImageFile(imageBytes)
            if (imageBytes2 != null) ImageData.saveImageFile(imageBytes2)

            // Checks run in this order: name, then unit, then the required nutrients. The first
            // failure shows a toast and returns without inserting.
            if (foodName == "") { toast("请输入食物名称"); return@setRightViewClickListener }
            if (foodBasisUnitState == null) { toast("请选择食物单位"); return@setRightViewClickListener }
            // The class is fixed to "其它" and the recommendation text is empty. Only the name, unit
            // and picture MD5s come from the form.
            val dataInstance = FoodIngredientsData.createDefaultInstance(
                userBasisData = userBasisData,
                food_name = foodName,
                food_clazz = "其它",
                food_basis_unit = foodBasisUnitState,
                food_recommend_info = "",
                food_image_md5 = imageMD5
            ).apply { food_element_image_md5 = imageMD52 }
            elementInputList.forEach {
                val name = it.textView().text.toString()
                // Text that isDouble rejects, including an empty field, counts as not filled in.
                val num = it.editView().text.toString().run { if (isDouble(this)) this else null }
                // Only these four labels are required. For example, "热量" left blank aborts with
                // "数据未填写完整: 热量". Any other blank row is skipped.
                if (name in listOf("热量", "蛋白质", "脂肪", "碳水化合物") && num == null) { toast("数据未填写完整: $name"); return@setRightViewClickListener }
                // The row's label text selects which element of the record is set.
                if (num != null) dataInstance.fromNameSetElement(name, num.toDouble())
            }
            // The pictures become the user's images only once every required element is filled in.
            if (imageBytes != null) ImageData.setUserImageFile(imageBytes, imageMD5)
            if (imageBytes2 != null) ImageData.setUserImageFile(imageBytes2, imageMD52)
            ImageData.syncAllImage()
            // The images are synced before the record is inserted.
            dataInstance.insert()
            // Clears the stored draft. isSave = false below stops onDestroy from writing the
            // just-uploaded values back.
            clearAllViewData()
            // Removes both picture files so that later uploads don't reuse them.
            if (imageFile .exists()) imageFile .delete()
            if (imageFile2.exists()) imageFile2.delete()
            isSave = false
            finish()
            // Reloads the inserted record by name for the detail screen. The !! throws if no
            // record is found.
            val foodDataInstance = FoodIngredientsData.getInstanceFromName(null, foodName)!!
            DataDetailsActivity.startActivity(this@FoodUploadActivity, foodDataInstance)
        }
    }

    // 初始化数据
    private fun initViewData() {
        // Uses the same preferences file name as saveViewData and clearAllViewData.
        val sharedPreferences = getSharedPreferences("FoodUploadActivity", MODE_PRIVATE)
        // writeFoodName
        sharedPreferences.getString("食物名称", null)?.apply {
            findViewById<AppCompatEditText>(R.id.foodNameEditView).setText(this)
        }
        // checkedFoodUnit
        sharedPreferences.getString("食物重量", null)?.apply { when (this) {
            "g"  -> onClick(findViewById<CheckedTextView>(R.id.g))
            "ml" -> onClick(findViewById<CheckedTextView>(R.id.ml))
        }}
        // setFoodElement
        elementInputList.forEach {
            val key   = it.textView().text.toString()
            val editView = it.editView()
            val value = sharedPreferences.getString(key, null)
            // A key with no stored value leaves that row's field as the layout set it.
            if (value == null) return@forEach
            editView.setText(value)
        }
    }

    // 保存视图数据
    private fun saveViewData() {
        // Skipped after a successful upload, so the cleared draft stays empty.
        if (!isSave) return
        val sharedPreferences = getSharedPreferences("FoodUploadActivity", MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // writeFoodName
        findViewById<AppCompatEditText>(R.id.foodNameEditView).text.toString().apply {
            // Only a non-empty name is written. The editor isn't cleared first, so any key not
            // written here keeps its earlier value.
            if (this != "") editor.putString("食物名称", this)
        }
        // checkedFoodUnit
        if (findViewById<CheckedTextView>(R.id.g) .isChecked) editor.putString("食物重量", "g")
        // If both were checked, "ml" would overwrite "g". onClick keeps them from both being
        // checked.
        if (findViewById<CheckedTextView>(R.id.ml).isChecked) editor.putString("食物重量", "ml")
        // setFoodElement
        elementInputList.forEach {
            val key   = it.textView().text.toString()
            // Only values that isDouble accepts are saved, so the draft never holds non-numeric
            // nutrient text.
            val value = it.editView().text.toString().run { if (isDouble(this)) this else null }
            if (value == null) return@forEach
            editor.putString(key, value)
        }
        // apply() writes asynchronously and returns at once.
        editor.apply()
    }

    // 清除所有视图数据
    private fun clearAllViewData() = getSharedPreferences("FoodUploadActivity", MODE_PRIVATE).edit().clear().apply()



    ///////////////////////////////////////////////////////////////////////////
    // lifecycle
    ///////////////////////////////////////////////////////////////////////////
    override fun onResume() {
        super.onResume()
        // Runs again when the activity returns to the foreground, such as after GetImageFragment
        // closes, so newly chosen pictures appear.
        ImageData.createFoodImageFileBitmap?.let {
            findViewById<AddImage>(R.id.addImage).setImageBitmap(it)
        }
        ImageData.createFoodElementImageFileBitmap?.let {
            findViewById<AddImage>(R.id.addImage2).setImageBitmap(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Saving here keeps the draft even when the screen is closed without uploading.
        saveViewData()
    }



    ///////////////////////////////////////////////////////////////////////////
    // listener
    ///////////////////////////////////////////////////////////////////////////
    override fun onClick(v: View?) {
        when (v?.id) {
            // toggle() runs only when a state differs. Repeated taps leave g checked and ml
            // unchecked, and tapping ml does the reverse.
            findViewById<CheckedTextView>(R.id.g)        .id -> { if (!findViewById<CheckedTextView>(R.id.g).isChecked)         findViewById<CheckedTextView>(R.id.g).toggle();         if (findViewById<CheckedTextView>(R.id.ml).isChecked)        findViewById<CheckedTextView>(R.id.ml).toggle() }
            findViewById<CheckedTextView>(R.id.ml)       .id -> { if (!findViewById<CheckedTextView>(R.id.ml).isChecked)        findViewById<CheckedTextView>(R.id.ml).toggle();        if (findViewById<CheckedTextView>(R.id.g).isChecked)         findViewById<CheckedTextView>(R.id.g).toggle() }
            // Each picture view passes its own target file, which the upload later reads and
            // deletes.
            findViewById<AddImage> (R.id.addImage)       .id -> GetImageFragment.show(this, ImageData.createFoodImageFile, "设置食品图片")
            findViewById<AddImage> (R.id.addImage2)      .id -> GetImageFragment.show(this, ImageData.createFoodElementImageFile, "设置食品营养成分表图片")
        }
    }



    ///////////////////////////////////////////////////////////////////////////
    // static
    ///////////////////////////////////////////////////////////////////////////
    companion object {
        /**
         * Starts the screen from any BaseActivity without extras. The screen needs no input data.
         */
        fun startActivity(activity: BaseActivity) {
            activity.startActivity(Intent(activity, FoodUploadActivity::class.java))
        }
    }



}

// 深度遍历所有子视图(不含自身), 收集满足条件的视图
private inline fun <reified T : View> View.allViewToList(filter: View.() -> Boolean): List<T> {
    val viewList = mutableListOf<T>()
    val stack = mutableListOf<ViewGroup>()
    // A receiver that isn't a ViewGroup gives an empty list. The receiver itself is never tested
    // against the filter.
    if (this is ViewGroup) stack.add(this)
    while (stack.isNotEmpty()) {
        // Popping from the end makes the list act as a stack, giving a depth-first walk.
        val group = stack.removeAt(stack.lastIndex)
        val childGroups = mutableListOf<ViewGroup>()
        group.children.forEach {
            // Inserting at index 0 reverses the child groups. Once they are pushed, the first
            // child group is popped first.
            if (it is ViewGroup) childGroups.add(0, it)
            // The cast to the reified T is checked at runtime. A filter that accepts a view of
            // another type throws ClassCastException.
            if (it.filter()) viewList.add(it as T)
        }
        stack.addAll(childGroups)
    }
    return viewList
}

// 元素输入视图中的名称视图
private fun LinearLayoutCompat.textView() = allViewToList<MaterialTextView> { this is MaterialTextView }.first()

// 元素输入视图中的输入框
private fun LinearLayoutCompat.editView() = allViewToList<AppCompatEditText> { this is AppCompatEditText }.first()
