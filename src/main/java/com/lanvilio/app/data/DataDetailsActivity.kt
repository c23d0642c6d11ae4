/*
 * Shows one ingredient or cookbook entry with its image, name, chosen serving, collect state and
 * 23 nutrient rows, each with an amount and a rank bar. The companion startActivity writes a
 * browsing-history row, stores the food under "DataDetailsActivity_food" and launches the screen;
 * the new instance reads that key back while it is being constructed. The top-level mInitSelect
 * holds the current serving, and initProgress and the weight dialog in onClick both read it, so
 * the rows and the RecordDataDetailsView stay scaled to the same amount. The share action renders
 * the scroll view to a JPEG and passes it to QQ through the Tencent SDK.
 */
@file:JvmName("DataDetailsActivityKt")

package com.lanvilio.app.data

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.children
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.activity.loginActivity.PhoneNumberLoginActivity
import com.lanvilio.app.activity.myFragmentToActivity.UserAgreementActivity
import com.lanvilio.app.activity.myFragmentToActivity.UserFeedbackActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.BrowsingHistory
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.data.dataClass.FoodIngredientsExpandUnit
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserFoodCollect
import com.lanvilio.app.data.enumClass.FoodClazzState
import com.lanvilio.app.data.interface_.Food
import com.lanvilio.app.data.support.PkActivity
import com.lanvilio.app.util.CreateMultipleWheelViewUtil
import com.lanvilio.app.util.roundToString
import com.lanvilio.app.view.LineView
import com.lanvilio.app.view.RecordDataDetailsView
import com.lanvilio.app.view.TitleView
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import java.io.File
import java.io.FileOutputStream

class DataDetailsActivity : BaseActivity() {
    /**
     * The food is read while the activity is being constructed, before onCreate runs, so setData
     * must already have been called under this key; the companion startActivity does this just
     * before it launches the screen.
     */
    private val food = getDataAndDelete("DataDetailsActivity_food", def) as Food

    /**
     * This block runs after food is assigned, because initializers run in declaration order. It
     * resets the shared serving: an ingredient starts at 100 plus 0.0 of its base unit's hintName,
     * and any other food starts at 1 plus 0.0 of "份".
     */
    init {
        def = food
        mInitSelect = (food as? FoodIngredientsData)?.let {
            listOf("100", "0.0", it.food_basis_unit.hintName)
        } ?: listOf("1", "0.0", "份")
    }

    /**
     * This must be read only after setContentView, since it looks views up under switch_1. It
     * walks that subtree depth-first with an explicit stack and collects every LinearLayoutCompat
     * tagged "nutritionView", so that position i lines up with nutritionList[i].
     */
    private val nutritionViewList by lazy {
        val nutritionView = findViewById<LinearLayoutCompat>(R.id.switch_1)
        var ansList: ArrayList<LinearLayoutCompat> = ArrayList()
        val findViewList = ArrayList<View>()
        if (nutritionView is ViewGroup) {
            findViewList.add(nutritionView)
            while (findViewList.isNotEmpty()) {
                // Popping from the end makes the list work as a stack, so each group is searched
                // fully before the next sibling group.
                val iterator = findViewList.removeAt(findViewList.lastIndex) as ViewGroup
                //在栈顶添加阻断层次的视图
                val blockList = ArrayList<View>()
                iterator.children.forEach { view ->
                    if (view is ViewGroup) {
                        // Inserting at index 0 reverses the child groups, so that after addAll the
                        // first child ends up on top of the stack and is popped next, which keeps
                        // the rows in top-to-bottom layout order.
                        blockList.add(0, view)
                    }
                    // A tagged row is also pushed if it is a ViewGroup, so nested tagged rows
                    // inside it are still found.
                    if (view.tag == "nutritionView") {
                        ansList.add(view as LinearLayoutCompat)
                    }
                }
                findViewList.addAll(blockList)
            }
        }
        // Keeps the first 23 rows, one for each name in nutritionList. The layout must hold at
        // least 23 tagged rows, or slice throws IndexOutOfBoundsException.
        ansList.slice(0..22)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_details)
        initTitleView()
        initViewData()
        initProgress()
        // Starts the record view at a zoom of 1.0, which matches the default serving; onClick
        // later rescales it with changeZoom.
        findViewById<RecordDataDetailsView>(R.id.switch_2).initView(this, food, 1.0)
    }

    private fun initTitleView() {
        findViewById<TitleView>(R.id.titleView).setFinishClickListener(this)
        findViewById<TitleView>(R.id.titleView).setRightViewClickListener {
            // Only VISIBLE and GONE are handled. If switch_1 were INVISIBLE, the button would do
            // nothing.
            when (findViewById<LinearLayoutCompat>(R.id.switch_1).visibility) {
                View.VISIBLE -> {
                    findViewById<LinearLayoutCompat>(R.id.switch_1).visibility = View.GONE
                    findViewById<RecordDataDetailsView>(R.id.switch_2).visibility = View.VISIBLE
                }
                View.GONE -> {
                    findViewById<LinearLayoutCompat>(R.id.switch_1).visibility = View.VISIBLE
                    findViewById<RecordDataDetailsView>(R.id.switch_2).visibility = View.GONE
                }
            }
        }
    }

    private fun initViewData() {
        when (val s = food) {
            is FoodIngredientsData -> {
                val img = ImageData.getFoodImageBitmap(s.food_image_md5, s.creator_user_id)
                findViewById<AppCompatImageView>(R.id.foodImage).setImageBitmap(img)
                findViewById<MaterialTextView>(R.id.foodName).text = s.food_name
                // Shows the whole part plus the fraction, followed by the unit. For example,
                // ["100","0.0","克"] gives 100.0, rounded to two places, with "克" after it.
                findViewById<MaterialTextView>(R.id.foodWeight).text =
                    (mInitSelect[0].toDouble() + mInitSelect[1].toDouble()).roundToString(2) +
                            mInitSelect[2]
                // The filled icon and the "get" tag are set only when a collect record exists and
                // is not marked deleted. Otherwise the icon and tag come from the layout, and
                // onClick expects that tag to be "no_get".
                UserFoodCollect.getInstanceFromId(
                    null, collect_clazz = FoodClazzState.INGREDIENTS,
                    collect_id = s.client_id
                )?.takeIf { !it.is_delete }?.let {
                    findViewById<AppCompatImageView>(R.id.isCollect)
                        .setImageResource(R.drawable.image_collect_get_ff0000)
                    findViewById<AppCompatImageView>(R.id.isCollect).tag = "get"
                }
                findViewById<MaterialTextView>(R.id.hint).text =
                    "       下图中的百分比表示每100克食物中该营养素在收录的食物（不包括菜肴）中的排行比例；如热量 34%，则表示100克该食物在热量方面超过了34%的已收录食物（不包括菜肴）。"
                // The detailed button is hidden for ingredients, so only a cookbook can reach
                // DetailedFragment from onClick.
                findViewById<LinearLayoutCompat>(R.id.navDetailed).visibility = View.GONE
            }
            is CookbookData -> {
                val img = ImageData.getFoodImageBitmap(s.cookbook_image_md5, s.creator_user_id)
                findViewById<AppCompatImageView>(R.id.foodImage).setImageBitmap(img)
                findViewById<MaterialTextView>(R.id.foodName).text = s.cookbook_name
                findViewById<MaterialTextView>(R.id.foodWeight).text =
                    (mInitSelect[0].toDouble() + mInitSelect[1].toDouble()).roundToString(2) +
                            mInitSelect[2]
                UserFoodCollect.getInstanceFromId(
                    null, collect_clazz = FoodClazzState.COOKBOOK,
                    collect_id = s.client_id
                )?.takeIf { !it.is_delete }?.let {
                    findViewById<AppCompatImageView>(R.id.isCollect)
                        .setImageResource(R.drawable.image_collect_get_ff0000)
                    findViewById<AppCompatImageView>(R.id.isCollect).tag = "get"
                }
                findViewById<MaterialTextView>(R.id.hint).text =
                    "       下图中的百分比表示每1份食物中该营养素在收录的菜肴食物中的排行比例；如热量 34%，则表示1份该食物在热量方面超过了34%的已收录菜肴食物。"
            }
            else -> throw Exception("错误的类型: ${food::class.simpleName}")
        }
    }

    /**
     * This is called from onCreate and again after each serving change, and it rewrites every row
     * in place.
     */
    private fun initProgress() {
        when (val s = food) {
            is FoodIngredientsData -> {
                val total = FoodIngredientsData.getFoodDataCount()
                nutritionViewList.forEachIndexed { index, nutritionView ->
                    val headText = nutritionView.findViewWithTag<TextView>("headText")
                    val tailText = nutritionView.findViewWithTag<TextView>("tailText")
                    val lineView = nutritionView.findViewWithTag<LineView>("lineView")
                    val name = nutritionList[index]
                    //计算
                    val cur = s.fromNameGetElement(name) *
                            (mInitSelect[0].toDouble() + mInitSelect[1].toDouble()) *
                            FoodIngredientsExpandUnit
                                .fromFoodIdAndUnitGetConversion(
                                    null, s.client_id, mInitSelect[2]
                                ) / 100
                    val unit = Food.fromNameGetUnit(name)
                    headText.text = name
                    tailText.text =
                        "${cur.roundToString(2)}$unit"
                    //计算
                    val companyRankCount =
                        FoodIngredientsData.getLowerNutritionCount(null, name, s.fromNameGetElement(name))
                    // The bar uses the unscaled element value, so it shows the share of all
                    // ingredients with a lower value and does not change with the serving. For
                    // example, 340 lower out of 1000 gives a progress of 0.34.
                    lineView.setProgress(companyRankCount.toFloat().div(total))
                        .draw(this, true)
                }
            }
            is CookbookData -> {
                val total = CookbookData.getCookbookDataCount()
                nutritionViewList.forEachIndexed { index, nutritionView ->
                    val headText = nutritionView.findViewWithTag<TextView>("headText")
                    val tailText = nutritionView.findViewWithTag<TextView>("tailText")
                    val lineView = nutritionView.findViewWithTag<LineView>("lineView")
                    //计算
                    val name = nutritionList[index]
                    // Cookbook values are per serving, so the amount is the value times the number
                    // of servings, with no conversion and no division by 100. The unit in
                    // mInitSelect[2] is not used here.
                    val cur =
                        s.fromNameGetElement(name) *
                                (mInitSelect[0].toDouble() + mInitSelect[1].toDouble())
                    val unit = Food.fromNameGetUnit(name)
                    headText.text = name
                    tailText.text =
                        "${cur.roundToString(2)}$unit"
                    //计算
                    val companyRankCount =
                        CookbookData.getLowerNutritionCount(null, name, s.fromNameGetElement(name))
                    // As with ingredients, the rank comes from the unscaled per-serving value
                    // divided by the number of cookbook entries.
                    lineView.setProgress(companyRankCount.toFloat().div(total))
                        .draw(this, true)
                }
            }
            else -> {
                throw Exception("错误的类型: ${food::class.simpleName}")
            }
        }
    }

    override fun onClick(v: View?) {
        // Each branch compares the clicked id with the id of a view looked up on this screen.
        // Clicks from any other view fall through without action.
        when (v?.id) {
            findViewById<MaterialTextView>(R.id.foodWeight).id -> {
                when (val s = food) {
                    is FoodIngredientsData -> {
                        CreateMultipleWheelViewUtil
                            .createRawFoodWeightSelectDialog(this, s)
                            .setWheelViewInitSelect(mInitSelect)
                            .setOkEvent { selectValue1, selectValue2, selectValue3 ->
                                if (selectValue1 != null && selectValue2 != null && selectValue3 != null) {
                                    mInitSelect = listOf(selectValue1, selectValue2, selectValue3)
                                    findViewById<MaterialTextView>(R.id.foodWeight).text =
                                        (mInitSelect[0].toDouble() + mInitSelect[1].toDouble())
                                            .roundToString(2) + mInitSelect[2]
                                    initProgress()
                                    // The zoom uses the same factor initProgress applies, quantity
                                    // × conversion / 100, so both views agree. For example, 200 +
                                    // 0.0 of a unit with conversion 1 gives 2.0.
                                    findViewById<RecordDataDetailsView>(R.id.switch_2).changeZoom(
                                        (selectValue1.toDouble() + selectValue2.toDouble()) *
                                            FoodIngredientsExpandUnit
                                                .fromFoodIdAndUnitGetConversion(
                                                    null, s.client_id, selectValue3
                                                ) / 100
                                    )
                                }
                            }.show()
                    }
                    is CookbookData -> {
                        // The fourth value passed to the OK callback is ignored. The zoom is
                        // simply the number of servings, such as 1.5 for 1 + 0.5.
                        CreateMultipleWheelViewUtil
                            .createCookbookWeightSelectDialog(s, mInitSelect)
                            .setOkEvent { selectValue1, selectValue2, selectValue3, _ ->
                                mInitSelect = listOf(selectValue1, selectValue2, selectValue3)
                                findViewById<MaterialTextView>(R.id.foodWeight).text =
                                    (mInitSelect[0].toDouble() + mInitSelect[1].toDouble())
                                        .roundToString(2) + mInitSelect[2]
                                initProgress()
                                findViewById<RecordDataDetailsView>(R.id.switch_2).changeZoom(
                                    selectValue1.toDouble() + selectValue2.toDouble()
                                )
                            }.show(this)
                    }
                }
            }
            findViewById<AppCompatImageView>(R.id.isCollect).id -> {
                val s = UserBasisData.getInstance()
                when (s) {
                    // A user who is not logged in is sent to the login screen, and the collect
                    // state is left unchanged.
                    null -> PhoneNumberLoginActivity.startActivity(this)
                    else -> {
                        // The tag acts as the toggle state. The icon and tag flip before the
                        // collect or cancel call is made, and any tag other than "no_get" or "get"
                        // is ignored.
                        when (findViewById<AppCompatImageView>(R.id.isCollect).tag) {
                            "no_get" -> {
                                findViewById<AppCompatImageView>(R.id.isCollect).tag = "get"
                                findViewById<AppCompatImageView>(R.id.isCollect)
                                    .setImageResource(R.drawable.image_collect_get_ff0000)
                                UserFoodCollect.collect(s, food)
                            }
                            "get" -> {
                                findViewById<AppCompatImageView>(R.id.isCollect).tag = "no_get"
                                findViewById<AppCompatImageView>(R.id.isCollect)
                                    .setImageResource(R.drawable.image_collect_747474)
                                UserFoodCollect.cancelCollect(food)
                            }
                        }
                    }
                }
            }
            findViewById<LinearLayoutCompat>(R.id.navPk).id ->
                PkActivity.startActivity(this, food)
            // Only a cookbook opens the detailed sheet. For an ingredient this branch does
            // nothing, and its button is hidden anyway.
            findViewById<LinearLayoutCompat>(R.id.navDetailed).id ->
                when (food) {
                    is CookbookData -> DetailedFragment.show(this, food)
                }
            // Adding a food requires a logged-in user, checked the same way as collecting.
            findViewById<LinearLayoutCompat>(R.id.navAdd).id ->
                when (UserBasisData.getInstance(null)) {
                    null -> PhoneNumberLoginActivity.startActivity(this)
                    else -> AddFragment.show(this, food)
                }
            findViewById<LinearLayoutCompat>(R.id.navShareIt).id -> {
                // Each share writes the same file in the app's external "image" directory and
                // overwrites the previous capture.
                val file = File(getExternalFilesDir("image"), "aaa.jpg")
                FileOutputStream(file).use {
                    // The whole scrolled content is captured as a JPEG at quality 100 before the
                    // stream is closed by use.
                    getBitmapByView(findViewById<ScrollView>(R.id.scrollView))
                        .compress(
                            Bitmap.CompressFormat.JPEG, 100, it
                        )
                }
                val mTencent =
                    Tencent.createInstance("YOUR_TENCENT_APP_ID", applicationContext, "com.lanvilio.app")
                // The bundle passes the file's absolute path as the local image to share, together
                // with a title and a summary.
                val params = Bundle()
                params.putInt("req_type", 5)
                params.putString("title", "芒贝")
                params.putString("summary", "一款饮食记录app")
                params.putString("imageLocalUrl", file.absolutePath)
                mTencent.shareToQQ(this, params, listener)
            }
            findViewById<LinearLayoutCompat>(R.id.userAgreement).id ->
                UserAgreementActivity.startActivity(this, "用户协议")
            findViewById<LinearLayoutCompat>(R.id.wordHint).id ->
                UserAgreementActivity.startActivity(this, "名词解释")
            findViewById<LinearLayoutCompat>(R.id.feedback).id ->
                UserFeedbackActivity.startActivity(this)
        }
    }

    /**
     * The bitmap height is the sum of the children's heights, so content scrolled out of view is
     * captured, not just the visible window.
     */
    private fun getBitmapByView(scrollView: ScrollView): Bitmap {
        var h = 0
        val childCount = scrollView.childCount
        for (i in 0 until childCount) {
            h += scrollView.getChildAt(i).height
            // Each child's background is set to white before drawing. This keeps transparent areas
            // white in the RGB_565 bitmap, which has no alpha, and the white background stays on
            // the views afterwards.
            scrollView.getChildAt(i).setBackgroundColor(Color.parseColor("#ffffff"))
        }
        val bitmap = Bitmap.createBitmap(scrollView.width, h, Bitmap.Config.RGB_565)//创建一个高度为子视图的高度的总和的位图层
        val canvas = Canvas(bitmap)
        scrollView.draw(canvas)//将scrollview视图画到位图层中
        return bitmap
    }

    private val listener = object : IUiListener {
        override fun onComplete(p0: Any?) {
        }

        override fun onError(p0: UiError?) {
        }

        override fun onCancel() {
        }

        override fun onWarning(p0: Int) {
        }
    }

    companion object {
        fun startActivity(
            activity: BaseActivity,
            food: Food
        ) {
            // An unknown food type throws before anything is stored, so the screen is not launched
            // for it. A user who is not logged in is recorded as user id 0.
            when (food) {
                is FoodIngredientsData -> {
                    BrowsingHistory.createDefaultInstance(
                        UserBasisData.getInstance()?.user_id ?: 0,
                        foodClazzState = FoodClazzState.INGREDIENTS,
                        id = food.client_id
                    ).insert()
                }
                is CookbookData -> {
                    BrowsingHistory.createDefaultInstance(
                        UserBasisData.getInstance()?.user_id ?: 0,
                        foodClazzState = FoodClazzState.COOKBOOK,
                        id = food.client_id
                    ).insert()
                }
                else -> throw Exception("未知类别: ${food::class.simpleName}")
            }
            // The food is stored before the Intent is sent, because the new instance reads it
            // during construction.
            setData("DataDetailsActivity_food", food)
            activity.startActivity(Intent(activity, DataDetailsActivity::class.java))
        }
    }
}

/**
 * This order must match the order of the tagged rows in the layout. Each name is used as a key for
 * fromNameGetElement, fromNameGetUnit and the rank queries.
 */
val nutritionList = listOf(
    "热量", "蛋白质", "脂肪", "碳水化合物",
    "烟酸", "维生素A", "维生素B1(硫胺素)", "维生素B2(核黄素)",
    "维生素C", "维生素E", "胡萝卜素", "膳食纤维",
    "胆固醇", "钙", "磷", "钾", "钠",
    "镁", "铁", "锌", "铜", "锰", "硒"
)

/**
 * Holds three strings: the whole quantity, the fractional quantity, and the unit name. Because it
 * is top-level, every instance shares it, and each new details screen overwrites it in its init
 * block.
 */
var mInitSelect: List<String> = listOf()

/**
 * This is initialized when the file's top-level class first loads, by looking up cookbook id 1;
 * the !! throws if that lookup returns null. Each new details screen then replaces it with its own
 * food.
 */
var def: Food = CookbookData.getInstanceFromId(null, 1)!!
