/*
 * Lets the user build a cookbook entry from a name, an optional image, ingredient rows and step
 * text, then saves it in one database transaction and opens its detail screen. Ingredient rows are
 * reloaded from CookbookMaking.getAllInstance() and the image file is reread on every onResume, so
 * changes made in AddFoodActivity or the image picker show up on return. The name and raw step
 * text are written to shared preferences in onDestroy and restored in onCreate. After a save, the
 * draft fields, image file and CookbookMaking rows are cleared before finish, so the onDestroy
 * write stores the cleared state.
 */
package com.lanvilio.app.activity.homeFragmentToActivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvilio.app.R
import com.lanvilio.app.activity.recordFragmentToActivity.AddFoodActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.DataDetailsActivity
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.CookbookFoodPart
import com.lanvilio.app.data.dataClass.CookbookMaking
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.sqlController
import com.lanvilio.app.dialogFragment.GetImageFragment
import com.lanvilio.app.util.createImageMd5
import com.lanvilio.app.util.roundToString
import com.lanvilio.app.util.toast
import kotlinx.android.synthetic.main.activity_create_cookbook.*

class CreateCookbookActivity : BaseActivity() {

    companion object{
        fun startActivity(activity: BaseActivity){
            activity.startActivity(Intent(activity, CreateCookbookActivity::class.java))
        }
    }
    // The adapter holds this same list object, so clearing or refilling it and then calling
    // notifyDataSetChanged updates the visible rows.
    private val dataList = ArrayList<CookbookMaking>()
    private val dataListAdapter = Adapter(dataList)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_cookbook)
        initTitleView()
        initListView()
        val sharedPreferences = getSharedPreferences("CreateCookbookActivity", Activity.MODE_PRIVATE)
        // The let block runs even when the key is absent; the null check inside leaves the field
        // untouched in that case.
        sharedPreferences.getString("菜肴名称", null).let{
            if (it != null){
                dishNameEditText.setText(it)
            }
        }
        // The three-newline separator matches the join in onDestroy, so a step may itself contain
        // single or double newlines, e.g. "a\nb\n\n\nc" restores to ["a\nb", "c"].
        sharedPreferences.getString("制作步骤", null).let {
            if (it != null){
                addStepsView.setSteps(it.split("\n\n\n"))
            }
        }
    }

    private fun initTitleView(){
        titleView.setFinishClickListener(this)
        titleView.setRightViewClickListener {
            val cookbookName = dishNameEditText.text.toString().trim()
            // Blank steps are dropped before numbering, so numbers stay contiguous: ["mix", " ",
            // "bake"] becomes ["1.mix", "2.bake"].
            val stepsList = addStepsView.getStepsFromVIew().filter { it.trim() != "" }.mapIndexed { index, s ->
                "${index + 1}." + s
            }
            val cookbookImageFile = ImageData.getCreateCookbookImageFile()
            // Only the first failing check shows a toast. The length test uses the trimmed name,
            // so 31 non-blank characters are rejected.
            when{
                cookbookName == "" -> toast("请输入菜肴名称!")
                cookbookName.length > 30 -> toast("菜肴名称过长!")
                dataList.isEmpty() -> toast("请添加原材料!")
                else ->{
                    // If any call throws, setTransactionSuccessful is skipped and endTransaction
                    // in finally ends the transaction without marking it successful. The exception
                    // still propagates, so the clearing steps below do not run.
                    sqlController.run {
                        beginTransaction()
                        try {
                            val userData = UserBasisData.getInstance()!!
                            // The cookbook row is inserted first so its client_id exists for every
                            // food part that references it.
                            val cookbookData = CookbookData.createDefaultInstance(userData)
                            cookbookData.insert(this)
                            dataList.forEach {
                                val cookbookFoodPart = CookbookFoodPart.createDefaultInstance(
                                    userData,
                                    cookbookData.client_id,
                                    it.food_id,
                                    it.food_value,
                                    it.food_unit
                                )
                                cookbookFoodPart.insert(this)
                            }
                            // This is called only after every food part has been inserted, and
                            // before the name, image and steps are set.
                            cookbookData.updateNutrition(this)
                            cookbookData.cookbook_name = cookbookName
                            if (cookbookImageFile.exists()){
                                val bytes = cookbookImageFile.readBytes()
                                val md5 = createImageMd5(bytes)
                                cookbookData.cookbook_image_md5 = md5
                                // The cookbook keeps only the md5, and the bytes are passed to
                                // ImageData under that md5.
                                ImageData.setUserImageFile(bytes,md5)
                            }
                            cookbookData.cookbook_production_steps = stepsList.joinToString("\n")
                            // The second write stores the name, image md5 and steps that were set
                            // after the first insert.
                            cookbookData.update(this)
                            setTransactionSuccessful()
                        }finally {
                            endTransaction()
                        }
                    }
                    // These steps run only when the transaction block returns normally.
                    dishNameEditText.setText("")
                    if (cookbookImageFile.exists())cookbookImageFile.delete()
                    CookbookMaking.deleteAll()
                    addStepsView.setSteps(emptyList())
                    finish()
                    // finish does not stop this method, so the detail screen still starts. The
                    // lookup is by name, and the !! throws if no cookbook with that name is found.
                    DataDetailsActivity.startActivity(this@CreateCookbookActivity, CookbookData.getInstanceFromName(null,cookbookName)!!)
                }
            }
        }
    }

    private fun initListView(){
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = dataListAdapter
    }

    override fun onResume() {
        super.onResume()
        // When no image has been chosen the bitmap is null and the default image and padding stay.
        ImageData.getCreateCookbookImageFileBitmap()?.let{
            imageView.setImageBitmap(it)
            imageView.setPadding(0, 0, 0, 0)
        }
        dataList.clear()
        val allInstance = CookbookMaking.getAllInstance()
        dataList.addAll(allInstance)
        dataListAdapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        getSharedPreferences("CreateCookbookActivity", Activity.MODE_PRIVATE).run {
            edit().let {
                // The name is saved untrimmed so the exact text comes back on the next onCreate.
                it.putString("菜肴名称", dishNameEditText.text.toString())
                //不过滤空白行
                it.putString("制作步骤", addStepsView.getStepsFromVIew().joinToString("\n\n\n"))
                it.apply()
            }
        }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            // The picker gets the same file that onResume displays and the save reads.
            imageView.id -> GetImageFragment.show(this, ImageData.getCreateCookbookImageFile(),"设置菜肴图片")
            // Rows added there appear through the reload in onResume.
            addFood.id -> AddFoodActivity.startActivity(this,"菜肴制作")
        }
    }

    private inner class Adapter(private val list: List<CookbookMaking>): RecyclerView.Adapter<Adapter.ViewHolder>(){
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
            val foodImage: ImageView = view.findViewById(R.id.foodImage)
            val foodName: TextView = view.findViewById(R.id.foodName)
            val foodInfo: TextView = view.findViewById(R.id.foodInfo)
            val delete: ImageView = view.findViewById(R.id.delete)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_raw_material, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val cookbookMaking = list[position]
            // Each row's food_id must resolve to a FoodIngredientsData, or the !! throws during
            // binding.
            val foodIngredientsData = FoodIngredientsData.getInstanceFromId(null, cookbookMaking.food_id)!!
            val bitmap = ImageData.getFoodImageBitmap(foodIngredientsData.food_image_md5,foodIngredientsData.creator_user_id)
            holder.foodImage.setImageBitmap(bitmap)
            holder.foodName.text = foodIngredientsData.food_name
            // The quantity is rounded to two places by roundToString and the unit is appended with
            // no space.
            holder.foodInfo.text = "${cookbookMaking.food_value.roundToString(2)}${cookbookMaking.food_unit}"
            // The stored row and the list item are both removed. position is captured at bind
            // time, and the full notifyDataSetChanged rebinds every row so later rows get their
            // new positions.
            holder.delete.setOnClickListener {
                cookbookMaking.delete()
                dataList.removeAt(position)
                dataListAdapter.notifyDataSetChanged()
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }
    }
}
