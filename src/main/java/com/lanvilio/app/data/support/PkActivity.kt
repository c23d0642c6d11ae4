/*
 * Shows a nutrient-by-nutrient comparison between a source food, either a FoodIngredientsData or a
 * CookbookData, and an optional target food. Foods and amounts travel through the shared data
 * store rather than the Intent: the companion stores the source, construction consumes it, and
 * every initFoodInfo call re-reads the target and its amount from the PkActivity_* entries. Each
 * onCreate or onResume pass runs three steps in order: load amounts, fill the header views, then
 * rewrite every tagged comparison row. Tapping a weight label opens a wheel dialog whose result
 * updates the fields and recomputes all rows; tapping the right image opens AddFoodActivity to
 * pick a target.
 */
package com.lanvilio.app.data.support

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.children
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.activity.recordFragmentToActivity.AddFoodActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.data.interface_.Food
import com.lanvilio.app.util.CreateMultipleWheelViewUtil
import com.lanvilio.app.util.roundToString
import com.lanvilio.app.view.TitleView
import com.lanvilio.app.view.test.AddImage

class PkActivity: BaseActivity() {
    companion object {
        // 启动 Activity 的入口
        fun startActivity(activity: BaseActivity, food: Any) {
            // The new instance's leftFood initializer reads this entry and deletes it during
            // construction, before onCreate runs.
            setData("DataDetailsActivity_food", food)
            // A new comparison starts with no other food.
            listOf("PkActivity_food", "PkActivity_value", "PkActivity_unit").forEach { removeData(it) }
            activity.startActivity(Intent(activity, PkActivity::class.java))
        }
    }

    /******************************************************************************************
     * Activity生命周期
     ******************************************************************************************/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pk)
        // Order matters: initFoodInfo fills the amounts that initFoodInfoView prints and that
        // initPkView passes to each nutrient lookup. setContentView must come first so that
        // pkItemList can find the tagged rows.
        initTitleView()
        initFoodInfo()
        initFoodInfoView()
        initPkView()
    }

    override fun onResume() {
        // Android calls onResume right after onCreate, so on first launch these steps run twice.
        // Later passes re-read the PkActivity_* entries, so a target stored while another screen
        // was on top shows up here.
        super.onResume()
        initFoodInfo()
        initFoodInfoView()
        initPkView()
    }


    /******************************************************************************************
     * 初始化方法
     ******************************************************************************************/

    private val leftFood: Food =
        (getDataAndDelete("DataDetailsActivity_food", def) as Food?)!!

    /**
     * This block runs after leftFood's initializer because it is declared below it. An instance
     * created with no DataDetailsActivity_food entry falls back to this food through
     * getDataAndDelete's default, and the !! throws if the lookup yields null.
     */
    init {
        // 将当前对比源作为下次的默认对比源
        def = leftFood
    }

    /**
     * -1.0 means not chosen yet. initFoodInfo replaces any negative value with a default for the
     * food's type, and a value set from the dialog is kept on later onResume passes.
     */
    private var leftFoodValue: Double = -1.0

    /**
     * Empty means unset, on the same scheme as leftFoodValue.
     */
    private var leftFoodUnit: String = ""

    /**
     * Null until a target is stored under PkActivity_food. While null, the rows show only left
     * values and tapping the right weight does nothing.
     */
    private var rightFood: Food? = null

    /**
     * Reloaded from PkActivity_value on every initFoodInfo call, falling back to 0.0, then copied
     * from the left side while rightFood is null.
     */
    private var rightFoodValue: Double = 0.0

    private var rightFoodUnit: String = ""


    private fun initTitleView(){
        findViewById<TitleView>(R.id.titleView).setFinishClickListener(this)
    }


    private fun initFoodInfo() {
        // 初始化对比源数据
        if (leftFood is FoodIngredientsData) {
            // Example: an ingredient opened fresh gets 100.0 in its basis unit's hintName, and a
            // dish gets 1.0 份.
            if (leftFoodValue < 0) {
                leftFoodValue = 100.0
            }

            if (leftFoodUnit == "") {
                leftFoodUnit = leftFood.food_basis_unit.hintName
            }
        } else if (leftFood is CookbookData) {
            if (leftFoodValue < 0) {
                leftFoodValue = 1.0
            }

            if (leftFoodUnit == "") {
                leftFoodUnit = "份"
            }
        } else {
            // Only the two Food types handled above are supported; any other type stops the screen
            // here.
            throw Exception("错误的类型: ${leftFood::class.simpleName}")
        }

        // 初始化对比目标数据
        rightFood = getDataAndOne("PkActivity_food") as Food?
        rightFoodValue = getDataAndOne("PkActivity_value") as Double? ?: 0.0
        rightFoodUnit = getDataAndOne("PkActivity_unit") as String? ?: ""

        // With no target, the right amount and unit copy the left ones, so the right weight label
        // shows the same amount as the left.
        if (rightFood == null) {
            rightFoodValue = leftFoodValue
            rightFoodUnit = leftFoodUnit
        }
    }

    private fun initFoodInfoView() {
        // 初始化对比源图片
        if (leftFood is FoodIngredientsData) {
            val image = ImageData.getFoodImageBitmap(leftFood.food_image_md5, leftFood.creator_user_id)
            findViewById<AppCompatImageView>(R.id.leftFoodImage).setImageBitmap(image)
            findViewById<MaterialTextView>(R.id.leftFoodName).text = leftFood.food_name
        } else if (leftFood is CookbookData) {
            val image = ImageData.getFoodImageBitmap(leftFood.cookbook_image_md5, leftFood.creator_user_id)
            findViewById<AppCompatImageView>(R.id.leftFoodImage).setImageBitmap(image)
            findViewById<MaterialTextView>(R.id.leftFoodName).text = leftFood.cookbook_name
        } else {
            throw Exception("错误的类型: ${leftFood::class.simpleName}")
        }
        // Uses Double's default formatting, so 1.0 with 份 prints "1.0份".
        findViewById<MaterialTextView>(R.id.leftFoodWeight).text = "$leftFoodValue$leftFoodUnit"

        // 初始化对比目标图片
        when (rightFood) {
            is FoodIngredientsData -> {
                // rightFood is a mutable property, so Kotlin cannot smart-cast it and each access
                // is cast explicitly.
                val image = ImageData.getFoodImageBitmap((rightFood as FoodIngredientsData).food_image_md5, (rightFood as FoodIngredientsData).creator_user_id)
                findViewById<AddImage>(R.id.rightFoodImage).setImageBitmap(image)
                findViewById<MaterialTextView>(R.id.rightFoodName).text = (rightFood as FoodIngredientsData).food_name
            }
            is CookbookData -> {
                val image = ImageData.getFoodImageBitmap((rightFood as CookbookData).cookbook_image_md5, (rightFood as CookbookData).creator_user_id)
                findViewById<AddImage>(R.id.rightFoodImage).setImageBitmap(image)
                findViewById<MaterialTextView>(R.id.rightFoodName).text = (rightFood as CookbookData).cookbook_name
            }
            // With no target, the image and name keep whatever the layout set; only the weight
            // label below is written.
            null -> {}
            else -> {
                throw Exception("错误的类型: ${rightFood!!::class.simpleName}")
            }
        }
        findViewById<MaterialTextView>(R.id.rightFoodWeight).text = "$rightFoodValue$rightFoodUnit"
    }

    /**
     * Walks the view tree depth-first from R.id.findTag using an explicit stack, collecting every
     * descendant tagged "pkItem" in layout order. It is lazy because the views exist only after
     * setContentView.
     */
    private val pkItemList : List<LinearLayoutCompat> by lazy {
        // 获取所有对比项
        val root: LinearLayoutCompat = window.decorView.findViewById(R.id.findTag)
        val all = mutableListOf<LinearLayoutCompat>()
        // 遍历视图树, 收集 tag 为 "pkItem" 的视图
        val stack = mutableListOf<ViewGroup>()
        stack.add(root)
        while (stack.isNotEmpty()) {
            val group = stack.removeAt(stack.lastIndex)
            val childGroups = mutableListOf<ViewGroup>()
            for (child in group.children) {
                if (child is ViewGroup) {
                    // Inserting at the front reverses the child groups, so after addAll the first
                    // child is on top of the stack. Example: children A then B are pushed as [B,
                    // A], and A is searched first.
                    childGroups.add(0, child)
                }
                // Only descendants are tested, never the root itself. A tagged view that is not a
                // LinearLayoutCompat makes the cast throw.
                if (child.tag == "pkItem") {
                    all.add(child as LinearLayoutCompat)
                }
            }
            stack.addAll(childGroups)
        }
        all
    }

    /**
     * Positional list: the n-th tagged row shows the n-th name, and each name is also the key
     * passed to fromNameGetElement.
     */
    private val nutritionList = listOf("热量", "蛋白质", "脂肪", "碳水化合物", "烟酸",
        "维生素A", "维生素B1", "维生素B2", "维生素C", "维生素E",
        "胡萝卜素", "膳食纤维", "胆固醇",
        "钙", "磷", "钾", "钠", "镁", "铁","锌", "铜", "锰", "硒")

    /**
     * Every row must contain all seven tagged views; findViewWithTag searches the row and its
     * descendants.
     */
    private fun initPkItemInfo(pkItem: LinearLayoutCompat, nutrition: String) {
        val leftViewSurplusNumber: TextView = pkItem.findViewWithTag("leftViewSurplusNumber")
        val leftViewImage: ImageView = pkItem.findViewWithTag("leftViewImage")
        val leftViewNumber: TextView = pkItem.findViewWithTag("leftViewNumber")
        val nutritionName: TextView = pkItem.findViewWithTag("nutritionName")
        val rightViewNumber: TextView = pkItem.findViewWithTag("rightViewNumber")
        val rightViewImage: ImageView = pkItem.findViewWithTag("rightViewImage")
        val rightViewSurplusNumber: TextView = pkItem.findViewWithTag("rightViewSurplusNumber")

        nutritionName.text = nutrition
        // 如果未显示对比目标 只显示对比源数据
        if (rightFood == null) {
            // 获取对比源营养素数值
            val left = leftFood.fromNameGetElement(nutrition, leftFoodValue, leftFoodUnit)

            // Rows are rewritten in place on every call, so each right-side and difference view is
            // cleared explicitly.
            leftViewSurplusNumber.text = ""
            leftViewImage.visibility = View.GONE
            leftViewNumber.text = roundToString(left, 1)
            rightViewNumber.text = ""
            rightViewImage.visibility = View.GONE
            rightViewSurplusNumber.text = ""
        } else {
            // 获取对比源营养素数值
            val left = leftFood.fromNameGetElement(nutrition, leftFoodValue, leftFoodUnit)

            // 获取对比目标营养素数值
            val right = (rightFood as Food).fromNameGetElement(nutrition, rightFoodValue, rightFoodUnit)

            leftViewNumber.text = roundToString(left, 1)
            rightViewNumber.text = roundToString(right, 1)

            // 判断左右两边对比 显示对应的差值
            if (left > right) {
                // Only the larger side gets its marker and the difference in parentheses. Example:
                // left 12.34 and right 10.0 show the marker and roundToString(2.34, 1) on the
                // left. Equal values fall to the else branch and mark the right side with a zero
                // difference.
                leftViewSurplusNumber.text = "(${roundToString(left - right, 1)})"
                leftViewImage.visibility = View.VISIBLE
                rightViewImage.visibility = View.GONE
                rightViewSurplusNumber.text = ""
            } else {
                leftViewSurplusNumber.text = ""
                leftViewImage.visibility = View.GONE
                rightViewImage.visibility = View.VISIBLE
                rightViewSurplusNumber.text = "(${roundToString(right - left, 1)})"
            }
        }
    }

    private fun initPkView() {
        // Pairs rows with nutritionList by index. More than 23 tagged rows would index past the
        // list and throw; fewer rows leave the trailing names unused.
        pkItemList.forEachIndexed{index: Int, value: LinearLayoutCompat ->
            initPkItemInfo(value, nutritionList[index])
        }
    }


    private fun changeFoodWeight(food: Any?, isLeftFoodZoom: Boolean) {
        // rightFood is null until a target is chosen, so tapping the right weight does nothing in
        // that state.
        if (food == null) {
            return
        }

        when (food) {
            is FoodIngredientsData -> {
                // 显示选择重量控件
                CreateMultipleWheelViewUtil.createRawFoodWeightSelectDialog(
                    this,
                    food
                ).setOkEvent { selectValue1, selectValue2, selectValue3 ->
                    if (selectValue1 != null && selectValue2 != null && selectValue3 != null) {
                        // The amount is the sum of the first two wheel values, and the third value
                        // is the unit; for example 12 and 0.5 give 12.5. This label goes through
                        // roundToString, while the dish branch below prints the raw Double.
                        val result = roundToString(selectValue1.toDouble() + selectValue2.toDouble(), 1) + selectValue3
                        // Stored before initPkView runs, because the rows read their amounts from
                        // these fields.
                        setFoodWeight(isLeftFoodZoom, selectValue1.toDouble() + selectValue2.toDouble(), selectValue3)

                        // 显示数据
                        findViewById<MaterialTextView>(
                            if (isLeftFoodZoom) {
                                R.id.leftFoodWeight
                            } else {
                                R.id.rightFoodWeight
                            }
                        ).text = result
                        initPkView()
                    }
                }.show()
            }

            is CookbookData -> {
                CreateMultipleWheelViewUtil.createCookbookWeightSelectDialog(food)
                    .setOkEvent{selectValue1, selectValue2, selectValue3, _ ->
                        val result = "${selectValue1.toDouble() + selectValue2.toDouble()}$selectValue3"
                        setFoodWeight(isLeftFoodZoom, selectValue1.toDouble() + selectValue2.toDouble(), selectValue3)

                        // 显示数据
                        findViewById<MaterialTextView>(
                            if (isLeftFoodZoom) {
                                R.id.leftFoodWeight
                            } else {
                                R.id.rightFoodWeight
                            }
                        ).text = result
                        initPkView()
                    }
                    .show(this)
            }

            else -> {
                throw Exception("错误的类型: ${leftFood::class.simpleName}")
            }
        }
    }


    /**
     * The picked amount is what the comparison reads; the right pair also goes to the PkActivity_*
     * entries that onResume reads back.
     */
    private fun setFoodWeight(isLeftFoodZoom: Boolean, value: Double, unit: String) {
        // Left values live only in this instance. Because they are no longer -1.0 or empty,
        // initFoodInfo keeps them on later onResume passes.
        if (isLeftFoodZoom) {
            leftFoodValue = value
            leftFoodUnit = unit
        } else {
            rightFoodValue = value
            rightFoodUnit = unit
            setData("PkActivity_value", value)
            setData("PkActivity_unit", unit)
        }
    }


    /******************************************************************************************
     * 点击事件
     ******************************************************************************************/

    override fun onClick(v: View?) {
        // Compares against the ids of the looked-up views, which are the same R.id values. A click
        // from any other view matches no branch and does nothing.
        when (v?.id) {
            findViewById<MaterialTextView>(R.id.leftFoodWeight).id -> {
                // 修改对比源重量
                changeFoodWeight(leftFood, true)
            }
            findViewById<MaterialTextView>(R.id.rightFoodWeight).id -> {
                // 修改对比目标重量
                changeFoodWeight(rightFood, false)
            }
            findViewById<AddImage>(R.id.rightFoodImage).id -> {
                // 选择对比对象
                if (leftFood is FoodIngredientsData) {
                    // The picker's title follows the left food's type, so the target is picked
                    // from the same kind of food.
                    AddFoodActivity.startActivity(this, "选择对比食材")
                } else if (leftFood is CookbookData) {
                    AddFoodActivity.startActivity(this, "选择对比菜肴")
                } else {
                    throw Exception("错误的类型: ${leftFood::class.simpleName}")
                }
            }
        }
    }
}

/**
 * Fallback source food for any PkActivity constructed without a DataDetailsActivity_food entry;
 * each construction overwrites it with the food it loaded. As a top-level property, its
 * initializer runs when this file's top-level state is first accessed, and the !! throws if that
 * lookup yields null.
 */
internal var def: Food = CookbookData.getInstanceFromId(null, 1)!!
