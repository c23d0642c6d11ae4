/*
 * A custom vertical layout that shows the foods eaten for one meal on the record date, together
 * with an add button and a hint picture. The constructors inflate the layout and read the `meal`
 * attribute, but the view stays empty until the host calls initListData. The first call sets up
 * the header, hint and RecyclerView, marks the view as initialised and then calls itself again to
 * load the records; later calls only reload them. The inner Adapter binds each record from
 * ingredient or cookbook data and handles delete-by-long-press, with one delete flag shared by all
 * rows.
 */
package com.lanvilio.app.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.activity.recordFragmentToActivity.AddFoodActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.data.dataClass.UserEatFoodRecord
import com.lanvilio.app.data.enumClass.FoodClazzState
import com.lanvilio.app.data.enumClass.MealState
import com.lanvilio.app.fragments.RecordFragment
import com.lanvilio.app.util.RunUiFunc
import com.lanvilio.app.util.toast
import com.lanvilio.app.util.vibrator

class AddFoodView : LinearLayoutCompat {
    /**
     * Constructor used for XML inflation; it passes no default style, so initViewData takes the
     * two-argument attribute lookup.
     */
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initViewData(context, attributeSet)
    }

    constructor(
        context: Context,
        attributeSet: AttributeSet,
        defStyleAttr: Int
    ) : super(
        context,
        attributeSet,
        defStyleAttr
    ) {
        // The default style attribute is passed on so that the attribute lookup can fall back to
        // theme values.
        initViewData(context, attributeSet, defStyleAttr)
    }

    /**
     * Holds the raw `meal` attribute text, which is used as the shown title, to choose the hint,
     * in the add-screen title and, through MealState.fromHintName, to query records.
     */
    private lateinit var mMeal: String
    private lateinit var mContext: Context
    private lateinit var mActivity: BaseActivity
    /**
     * Replaced on every initListData call; the adapter's delete handlers call its initView to
     * refresh the page.
     */
    lateinit var mRecordFragment: RecordFragment

    /**
     * A null defStyleAttr selects the obtainStyledAttributes overload without a default style.
     */
    private fun initViewData(
        context: Context,
        attributeSet: AttributeSet,
        defStyleAttr: Int? = null
    ) {
        mContext = context
        inflate(context, R.layout.view_add_food, this)

        val typedArray = if (defStyleAttr == null) {
            context.obtainStyledAttributes(
                attributeSet,
                R.styleable.AddFoodView
            )
        } else {
            context.obtainStyledAttributes(
                attributeSet,
                R.styleable.AddFoodView,
                defStyleAttr,
                0
            )
        }
        // getString gives null when the attribute is absent, and Kotlin's toString on null gives
        // the text "null", so mMeal is always a non-null string.
        mMeal = typedArray.getString(R.styleable.AddFoodView_meal).toString()
        // A TypedArray must be recycled after reading and must not be used afterwards.
        typedArray.recycle()
    }

    /**
     * Shared by all rows, so only one row can be in delete mode at a time; the long-press handler
     * ignores presses while this is true.
     */
    private var isDeleteState = false
    /**
     * Must run before the view shows data; each call refreshes the list for
     * RecordFragment.recordCalendar.
     */
    fun initListData(activity: BaseActivity, recordFragment: RecordFragment) {
        mActivity = activity
        this.mRecordFragment = recordFragment
        if (isInit) {
            // The list is cleared and refilled in place because listAdapter holds this same list
            // object.
            list.clear()
            list.addAll(
                UserEatFoodRecord.fromUserMealGetAllInstance(
                    meal = MealState.fromHintName(mMeal),
                    recordCalendar = RecordFragment.recordCalendar
                )
            )
            // An empty meal hides the RecyclerView completely.
            findViewById<RecyclerView>(R.id.listView).isVisible =
                list.isNotEmpty()
            listAdapter.notifyDataSetChanged()
        } else if (!isInit) {
            findViewById<MaterialTextView>(R.id.mealTextView).text = mMeal
            // A meal text matching none of these branches keeps the layout's default hint.
            when (mMeal) {
                "早餐" -> {
                    findViewById<AppCompatImageView>(R.id.hintImage)
                        .setImageBitmap(ImageData.getAppImageBitmap("米饭"))
                    findViewById<MaterialTextView>(R.id.hintText).text =
                        "米饭"
                }
                "午餐" -> {
                    findViewById<AppCompatImageView>(R.id.hintImage)
                        .setImageBitmap(ImageData.getAppImageBitmap("米饭"))
                    findViewById<MaterialTextView>(R.id.hintText).text =
                        "米饭"
                }
                "晚餐" -> {
                    findViewById<AppCompatImageView>(R.id.hintImage)
                        .setImageBitmap(ImageData.getAppImageBitmap("米饭"))
                    findViewById<MaterialTextView>(R.id.hintText).text =
                        "米饭"
                }
                "其它" -> {
                    findViewById<AppCompatImageView>(R.id.hintImage)
                        .setImageBitmap(ImageData.getAppImageBitmap("苹果"))
                    findViewById<MaterialTextView>(R.id.hintText).text =
                        "苹果"
                }
            }
            // For example, the meal "早餐" opens AddFoodActivity titled "添加早餐".
            findViewById<AppCompatImageView>(R.id.addFood).apply {
                setOnClickListener {
                    AddFoodActivity.startActivity(
                        activity,
                        title = "添加$mMeal"
                    )
                }
            }
            findViewById<RecyclerView>(R.id.listView).apply {
                layoutManager = LinearLayoutManager(mContext)
                adapter = listAdapter
            }
            // The flag must be set before the recursive call; otherwise that call would take this
            // branch again and recurse without end.
            isInit = true
            // Second pass loads the records now that the list is set up
            initListData(activity, mRecordFragment)
        }
    }

    private val list = mutableListOf<UserEatFoodRecord>()
    private var isInit = false
    /**
     * Wraps the same list that initListData refills, so notifyDataSetChanged is enough to show new
     * records.
     */
    private val listAdapter = Adapter(list)


    inner class Adapter(private val list: MutableList<UserEatFoodRecord>) :
        RecyclerView.Adapter<Adapter.ViewHolder>() {
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val item: LinearLayoutCompat = view.findViewById(R.id.item)
            val foodImage: ImageView = view.findViewById(R.id.foodImage)
            val foodName: TextView = view.findViewById(R.id.foodName)
            val foodInfo: TextView = view.findViewById(R.id.foodInfo)
        }

        override fun getItemCount() = list.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_add_food_show,
                parent,
                false
            )
        )

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val userEatFoodRecord = list[position]
            when (userEatFoodRecord.eat_clazz) {
                FoodClazzState.INGREDIENTS -> {
                    FoodIngredientsData.getInstanceFromId(
                        id = userEatFoodRecord.eat_food_id
                    ).let {
                        // The `!!` throws when no ingredient exists for the record's id.
                        holder.foodName.text = it!!.food_name
                        // A placeholder is set first and then replaced by the stored bitmap; a
                        // recycled row never keeps another food's image.
                        holder.foodImage.setImageResource(R.drawable.app_image)
                        holder.foodImage.setImageBitmap(
                            ImageData.getFoodImageBitmap(
                                it.food_image_md5,
                                it.creator_user_id
                            )
                        )
                        // Value and unit name are joined with no space between them.
                        holder.foodInfo.text =
                            "${userEatFoodRecord.eat_value}${userEatFoodRecord.eat_unit_name}"
                    }
                }

                FoodClazzState.COOKBOOK -> {
                    CookbookData.getInstanceFromId(
                        id = userEatFoodRecord.eat_food_id
                    ).let {
                        holder.foodName.text = it!!.cookbook_name
                        holder.foodImage.setImageResource(R.drawable.app_image)
                        holder.foodImage.setImageBitmap(
                            ImageData.getFoodImageBitmap(
                                it.cookbook_image_md5,
                                it.creator_user_id
                            )
                        )
                        holder.foodInfo.text =
                            "${userEatFoodRecord.eat_value}${userEatFoodRecord.eat_unit_name}"
                    }
                }
                else -> {

                }
            }

            // Rows start as not clickable; setting a click listener in delete mode makes the view
            // clickable again.
            holder.foodInfo.isClickable = false

            // Long press switches the item into delete mode
            holder.item.setOnLongClickListener {
                // Returning false when delete mode starts leaves the long click unconsumed, while
                // returning true swallows further long presses until the mode ends.
                if (it != null && !isDeleteState) {
                    isDeleteState = true
                    holder.foodInfo.text = "删除"
                    // Focus is moved here so that a later loss of focus can end delete mode
                    // through the listener below.
                    holder.foodInfo.requestFocus()
                    holder.foodInfo.setOnClickListener {
                        toast("setOnClickListener")
                        // The record is removed from the shown list and also deleted through its
                        // own delete call before the adapter and the fragment refresh.
                        list.remove(userEatFoodRecord)
                        userEatFoodRecord.delete()
                        listAdapter.notifyDataSetChanged()
                        RunUiFunc.runUiFunc {
                            mRecordFragment.initView()
                        }
                        isDeleteState = false
                    }
                    // Leaving the row without tapping cancels delete mode, but still refreshes the
                    // fragment.
                    holder.foodInfo.setOnFocusChangeListener { view, hasFocus ->
                        if (view != null && isDeleteState && !hasFocus) {
                            RunUiFunc.runUiFunc {
                                mRecordFragment.initView()
                            }
                            isDeleteState = false
                        }
                    }
                    vibrator()

                    false
                } else {
                    true
                }
            }
        }
    }

    /**
     * Sums the named element over the records loaded by the last initListData; an empty list gives
     * 0.0.
     */
    fun elementCount(elementName: String): Double {
        var count = 0.0
        list.forEach {
            count += it.elementCount(elementName)
        }
        return count
    }
}
