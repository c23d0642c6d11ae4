/*
 * Runs one list screen for searching and picking foods, whose mode depends on the title string
 * passed in by startActivity. The title is checked against the top-level lists below.
 * initTitleView uses it to choose which tabs are visible and what loads first. showList uses it to
 * decide which item types to keep. The adapter uses it to decide what a tap does: add an eating
 * record, add a cookbook ingredient, or hand a choice to the comparison screen. All loading goes
 * through showList, which refills the single dataList that the adapter holds. selectTextViewCache
 * records the highlighted tab so that clicking the same tab again does not reload.
 */
package com.lanvilio.app.activity.recordFragmentToActivity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.DataDetailsActivity
import com.lanvilio.app.data.dataClass.BrowsingHistory
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.CookbookMaking
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserEatFoodRecord
import com.lanvilio.app.data.dataClass.UserFoodCollect
import com.lanvilio.app.data.enumClass.FoodClazzState
import com.lanvilio.app.data.enumClass.MealState
import com.lanvilio.app.data.interface_.Food
import com.lanvilio.app.fragments.RecordFragment
import com.lanvilio.app.util.CreateMultipleWheelViewUtil
import com.lanvilio.app.util.roundToString
import com.lanvilio.app.util.setOnLongClickListener
import com.lanvilio.app.util.vibrator
import com.lanvilio.app.view.Order
import com.lanvilio.app.view.SortView
import com.lanvilio.app.view.TitleView
import com.lanvilio.app.view.test.DeletePopupWindow

/**
 * Titles for adding a meal. The adapter slices characters 2..3 of the title to get the meal name;
 * for example, "添加午餐" gives "午餐".
 */
val addFoodList = listOf("添加早餐", "添加午餐", "添加晚餐", "添加其它")

/**
 * Category titles. In this mode all tabs are hidden and the list is loaded by searching within the
 * category named by the title.
 */
val clazzFoodList = listOf("主食", "肉蛋", "蔬菜菌藻", "水果", "奶类及豆类制品", "坚果", "零食,点心和饮品", "油脂及调味品", "其它")

/**
 * Mode for choosing an ingredient and weight to add to the cookbook-making table.
 */
val createCookbookList = listOf("菜肴制作")

/**
 * Mode for choosing an ingredient to compare. The choice is returned through the PkActivity_* data
 * keys.
 */
val selectRawFoodList = listOf("选择对比食材")

/**
 * Mode for choosing a dish to compare. It returns its choice the same way as selectRawFoodList.
 */
val selectCookbookList = listOf("选择对比菜肴")

/**
 * Mode for the user's own foods. It is the only mode with long-press delete.
 */
val myFoodList = listOf("我的食物")

/**
 * Mode for browsing history. Tabs and search are hidden, and the title bar button clears the
 * history.
 */
val browsingHistoryList = listOf("浏览历史")

/**
 * Fallback title. Each time title is read, its value is copied here and is passed as the default
 * on the next read.
 */
var def: String = ""

class AddFoodActivity : BaseActivity(),
    SearchView.OnQueryTextListener {
    companion object {
        /**
         * The title travels through setData under "AddFoodActivity_title" rather than through the
         * Intent. The title property reads it back under the same key when the activity is
         * constructed.
         */
        fun startActivity(activity: Activity, title: String) {
            setData("AddFoodActivity_title", title)
            activity.startActivity(Intent(activity, AddFoodActivity::class.java))
        }
    }

    /**
     * The highlighted tab, or null when none is highlighted. changeTextViewColor compares against
     * it, and clearing it is the only way to force the same tab to reload.
     */
    private var selectTextViewCache: MaterialTextView? = null
    /**
     * One list instance shared with the adapter. showList and sorting change it in place, so it
     * must never be reassigned.
     */
    private val dataList: MutableList<Food> = mutableListOf()
    private val dataListAdapter = Adapter(dataList)
    /**
     * Read during construction, before onCreate. The !! cast fails if the stored value and the def
     * fallback are both null.
     */
    private val title = (getDataAndDelete("AddFoodActivity_title", def)!! as String).apply { def = this }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_food)
        initTitleView()
        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(this)
        // The adapter is attached after initTitleView has already filled dataList. The adapter
        // reads the same list when it first lays out its rows.
        initListView()
    }

    override fun onResume() {
        super.onResume()
        // The cache is cleared first, so changeTextViewColor lets the current tab reload.
        onClick(selectTextViewCache.also { selectTextViewCache = null })
    }

    /**
     * 初始化标题栏
     */
    private fun initTitleView() {
        // Also re-run by the sort button's reset. The right-button listener and the first tab load
        // are set up again each time.
        findViewById<TitleView>(R.id.titleView).findViewById<MaterialTextView>(R.id.title).text = title
        findViewById<TitleView>(R.id.titleView).setFinishClickListener(this)
        if (browsingHistoryList.contains(title)) {
            findViewById<TitleView>(R.id.titleView).findViewById<MaterialTextView>(R.id.right_view_text).text = "清空"
            // After deleteAll, the history is read again, so the screen shows the now-empty result
            // with the empty hint.
            findViewById<TitleView>(R.id.titleView).setRightViewClickListener {
                BrowsingHistory.deleteAll()
                this.showList(
                    BrowsingHistory.getAllInstance().mapNotNull {
                        it.toFood()
                    }, "没有历史记录!"
                )
            }
        }
        // Any title outside the seven lists throws here during onCreate.
        when (title) {
            in addFoodList -> {
                // The first load comes from a simulated click on the common tab. This also sets
                // that tab as selectTextViewCache.
                onClick(findViewById(R.id.common))
            }
            in clazzFoodList -> {
                //根据标签显示在具体的分类种, 故隐藏选择标签的选择分类高亮的按钮
                listOf(
                    findViewById<MaterialTextView>(R.id.common),
                    findViewById(R.id.myDishes),
                    findViewById(R.id.myUpload),
                    findViewById(R.id.myCollection),
                ).forEach {
                    it.visibility = View.GONE
                }
                onQueryTextSubmit("%")//默认显示标签中的全部信息
            }
            in createCookbookList, in selectRawFoodList -> {
                // Dish creation and ingredient comparison only ever list ingredients, so the "my
                // dishes" tab is hidden.
                findViewById<MaterialTextView>(R.id.myDishes).visibility = View.GONE
                onClick(findViewById(R.id.common))
            }
            in selectCookbookList -> {
                // Dish comparison lists only dishes, so the "my uploads" tab is hidden.
                findViewById<MaterialTextView>(R.id.myUpload).visibility = View.GONE
                onClick(findViewById(R.id.common))
            }
            in myFoodList -> {
                findViewById<MaterialTextView>(R.id.common).visibility = View.GONE
                // The common tab is hidden, so this mode opens on the collection tab.
                onClick(findViewById(R.id.myCollection))
            }
            in browsingHistoryList -> {
                // No tab is selected here, so onResume's re-click with a null cache matches no
                // branch and the list is not reloaded.
                findViewById<LinearLayoutCompat>(R.id.selectClazz).visibility = View.GONE
                findViewById<MaterialCardView>(R.id.searchViewBackground).visibility = View.GONE
                this.showList(
                    BrowsingHistory.getAllInstance().mapNotNull {
                        it.toFood()
                    }, "没有历史记录!"
                )
            }
            else -> {
                throw Exception("未知情况")
            }
        }
    }

    /**
     * 初始化列表
     */
    private fun initListView() {
        findViewById<RecyclerView>(R.id.listView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.listView).adapter = dataListAdapter
    }

    /**
     * 不同情况下[newList]显示的列表内容项
     * [hintText] 没有数据的时候的提示语
     */
    private fun showList(newList: List<Food>, hintText: String) {
        // Deleted ingredients and dishes are dropped. Any other Food type passes through.
        val filterList = newList.filter {
            when (it) {
                is FoodIngredientsData -> it.is_delete
                is CookbookData -> it.is_delete
                else -> true
            }.not()
        }.toMutableList()//去除删除的数据
        // Cleared before the mode filter below, so every call replaces the whole list.
        dataList.clear()
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            findViewById<SearchView>(R.id.searchView).windowToken, 0
        )//隐藏软键盘
        findViewById<SearchView>(R.id.searchView).clearFocus()//让searchView失去焦点
        // This choice must agree with the adapter. Dish-only modes never contain
        // FoodIngredientsData rows, and ingredient-only modes never contain CookbookData rows.
        when (title) {
            in addFoodList -> {//搜索所有食材和菜肴
                dataList.addAll(filterList)
            }
            in clazzFoodList, in createCookbookList, in selectRawFoodList -> {
                //类型只有食材才有
                dataList.addAll(filterList.filterIsInstance<FoodIngredientsData>())
            }
            in selectCookbookList -> {
                //类型只有菜肴才有
                dataList.addAll(filterList.filterIsInstance<CookbookData>())
            }
            in myFoodList -> {//我的数据, 这里需要在上传或收藏的列表中找到数据
                // Builds keys of the form hintName + collect_id. The checks below look for
                // "食材"+client_id or "菜肴"+client_id, so a match depends on collect_clazz.hintName
                // being that prefix.
                val foodList = UserFoodCollect.getMyFoodCollect().map { "${it.collect_clazz.hintName}${it.collect_id}" }
                    .let { it.toSet() }
                // An item is kept when creator_user_id is not 0, or when it is in the collection
                // set. An item with creator 0 that is not collected is dropped. Types other than
                // ingredient and dish are dropped.
                filterList.filter {
                    when (it) {
                        is FoodIngredientsData -> (it.creator_user_id == 0 && foodList.contains("食材${it.client_id}").not()).not()
                        is CookbookData -> (it.creator_user_id == 0 && foodList.contains("菜肴${it.client_id}").not()).not()
                        else -> false
                    }
                }.let {
                    dataList.addAll(it)
                }
            }
            in browsingHistoryList -> {
                dataList.addAll(filterList)
            }
            else -> {
                throw Exception("未知情况")
            }
        }

        dataListAdapter.notifyDataSetChanged()
        if (dataList.isEmpty()) {
            // The hint text is only set when the list is empty. With data, the old hint text
            // stays, but the list is shown.
            findViewById<MaterialTextView>(R.id.hint).text = hintText
        }
        findViewById<RecyclerView>(R.id.listView).visibility = if (dataList.isEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Every tab uses the same pattern: changeTextViewColor returns true only when the
            // clicked tab differs from the cached one, so clicking the current tab again does
            // nothing.
            findViewById<MaterialTextView>(R.id.common).id -> {
                if (changeTextViewColor(findViewById(R.id.common))) {
                    //最多显示64条数据
                    val foodList = FoodIngredientsData.searchFood(null, "%") + CookbookData.searchFood(null, "%", 512)
                    // The ingredients come first, then up to 512 dishes. Only the first 64
                    // combined items are shown, so with 60 ingredients only 4 dishes appear.
                    this.showList(if (foodList.size > 64) foodList.subList(0, 64) else foodList, "无常见食物")
                }
            }
            findViewById<MaterialTextView>(R.id.myDishes).id -> {
                if (changeTextViewColor(findViewById(R.id.myDishes))) {
                    this.showList(CookbookData.getMyCookbookData(), "暂无添加的菜肴")
                }
            }
            findViewById<MaterialTextView>(R.id.myUpload).id -> {
                if (changeTextViewColor(findViewById(R.id.myUpload))) {
                    this.showList(FoodIngredientsData.getMyFoodData(), "暂无上传的食材")
                }
            }
            findViewById<MaterialTextView>(R.id.myCollection).id -> {
                if (changeTextViewColor(findViewById(R.id.myCollection))) {
                    // Collection records that toFood cannot turn into a food are skipped.
                    this.showList(UserFoodCollect.getMyFoodCollect().mapNotNull {
                        it.toFood()
                    }, "没有收藏食物")
                }
            }
            findViewById<AppCompatImageView>(R.id.unfold).id -> {//展开或关闭[sortView]
                // This branch only toggles the sort panel and the arrow icon. The list is not
                // touched.
                if (findViewById<SortView>(R.id.sortView).visibility == View.GONE) {
                    findViewById<AppCompatImageView>(R.id.unfold).setImageResource(
                        R.drawable.image_unfold_get_00b172
                    )
                    findViewById<SortView>(R.id.sortView).visibility = View.VISIBLE
                } else {
                    findViewById<AppCompatImageView>(R.id.unfold).setImageResource(
                        R.drawable.image_unfold_no_get_747474
                    )
                    findViewById<SortView>(R.id.sortView).visibility = View.GONE
                }
            }
            findViewById<MaterialTextView>(R.id.ok).id -> {//排序
                val compareItemName = findViewById<SortView>(R.id.sortView).selectItemName
                // A missing order counts as DISORDER, so an unset panel takes the reset path.
                val compareOrder = findViewById<SortView>(R.id.sortView).selectItemState ?: Order.DISORDER
                if (compareItemName == null || compareOrder == Order.DISORDER) {
                    selectTextViewCache = null
                    // With the cache null, initTitleView's tab click reloads the default tab in
                    // its original order and drops any sorted order.
                    initTitleView()//清除搜索排序结果
                } else {
                    if (dataList.size > 1) {
                        dataList.sortBy {
                            // The sort is ascending by the value fromNameGetElement returns for
                            // the chosen item name. Descending order is made afterwards by
                            // reversing.
                            it.fromNameGetElement(compareItemName)
                        }
                    }
                    // For example, with values 3, 1 and 2, sortBy gives 1, 2, 3 and DECS reverses
                    // that to 3, 2, 1.
                    if (compareOrder == Order.DECS) {
                        dataList.reverse()
                    }
                    dataListAdapter.notifyDataSetChanged()
                }
                // Pressing ok always puts the arrow back to its folded icon. The panel's
                // visibility is left as it is.
                findViewById<AppCompatImageView>(R.id.unfold).setImageResource(R.drawable.image_unfold_no_get_747474)
            }
        }
    }

    /**
     * 返回是否改变了TextView颜色
     */
    private fun changeTextViewColor(textView: MaterialTextView?): Boolean {
        //展开按钮恢复为未展开的图标
        findViewById<AppCompatImageView>(R.id.unfold).setImageResource(R.drawable.image_unfold_no_get_747474)
        // Passing null unhighlights the old tab and empties the cache. The next click on any tab
        // then counts as a change.
        return if (selectTextViewCache != textView) {
            selectTextViewCache?.setTextColor(Color.parseColor("#747474"))
            selectTextViewCache = textView
            selectTextViewCache?.setTextColor(Color.parseColor("#00B176"))
            true
        } else {
            false
        }
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // In category mode, clearing the box reloads the whole category with the same "%" query
        // that initTitleView uses.
        if ((newText ?: "") == "" && title in clazzFoodList) {//所有分类下面搜索框都填上默认值
            onQueryTextSubmit("%")
        }
        // Returning false leaves text-change handling to the SearchView itself.
        return false
    }

    /**
     * 根据输入内容搜索食物
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        // A blank or null query is reported as handled, and the current list stays as it is.
        if (query == null || query.trim() == "") {
            return true
        }
        //取消高亮显示
        changeTextViewColor(null)
        // The tab highlight is removed before searching, so the list no longer reflects a tab. A
        // later tab click will reload.
        when (title) {
            in addFoodList -> {//全部信息
                // The same ingredient-then-dish order as the common tab. Search results are cut at
                // 256 instead of 64.
                val foodList = FoodIngredientsData.searchFood(null, query.trim()) +
                        CookbookData.searchFood(null, query.trim(), 512)
                this.showList(
                    if (foodList.size > 256) foodList.subList(0, 256) else foodList, "搜索无结果"
                )
            }
            in clazzFoodList -> {//根据标签中的某一种具体类型搜索
                // The search is limited to the category whose name is the title.
                this.showList(FoodIngredientsData.searchFoodAndClazz(null, query.trim(), title), "搜索无结果")
            }
            in createCookbookList, in selectRawFoodList -> {
                this.showList(FoodIngredientsData.searchFood(null, query), "搜索无结果")
            }
            in selectCookbookList -> {
                this.showList(CookbookData.searchFood(null, query, 512), "搜索无结果")
            }
            in myFoodList -> {
                // It searches everything. showList's myFoodList filter then keeps only the user's
                // own or collected items.
                val foodList = FoodIngredientsData.searchFood(null, query.trim()) +
                        CookbookData.searchFood(null, query.trim(), 512)
                this.showList(
                    foodList, "搜索无结果"
                )
            }
            else -> {
                throw Exception("未知情况")
            }
        }
        // Returning true marks the submit as handled.
        return true
    }

    /**
     * It holds the activity's dataList reference, so each in-place change followed by
     * notifyDataSetChanged is shown.
     */
    private inner class Adapter(private val list: List<Food>) :
        RecyclerView.Adapter<Adapter.ViewHolder>() {
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val item: LinearLayoutCompat = view.findViewById(R.id.item)
            val foodImage: ImageView = view.findViewById(R.id.foodImage)
            val foodName: TextView = view.findViewById(R.id.foodName)
            val foodInfo: TextView = view.findViewById(R.id.foodInfo)
            val next: LinearLayoutCompat = view.findViewById(R.id.detailedData)
        }

        override fun getItemCount() = list.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_food_info, parent, false
            )
            return ViewHolder(view)
        }

        /**
         * Each row gets its image, name and calories per 100 g (ingredient) or per serving (dish).
         * It also gets tap, details and long-press behaviour, which depends on title and the
         * selected tab.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[position]
            when (item) {
                is FoodIngredientsData -> {
                    // The default image is set first and is then replaced by the stored food image
                    // from ImageData.
                    holder.foodImage.setImageResource(R.drawable.app_image)//显示默认图片
                    holder.foodImage.setImageBitmap(
                        ImageData.getFoodImageBitmap(item.food_image_md5, item.creator_user_id)
                    )

                    holder.foodName.text = item.food_name
                    // The calorie value is rounded with roundToString(2) before display.
                    holder.foodInfo.text = "${item.fromNameGetElement("热量").roundToString(2)}千卡/100克"

                    // Category, my-food and history modes get no tap listener. A holder keeps
                    // whatever listener it already has, but title never changes within one
                    // activity.
                    when (title) {
                        in (addFoodList + selectCookbookList + createCookbookList + selectRawFoodList) -> {//只有在搜索食材和菜肴时,才能添加
                            holder.item.setOnClickListener {
                                CreateMultipleWheelViewUtil
                                    .createRawFoodWeightSelectDialog(
                                        activity = this@AddFoodActivity, rawFoodData = item
                                    )
                                    .setOkEvent { g, kg, unit ->
                                        val weight = g.toDouble() + kg.toDouble()
                                        // The weight is the sum of the two numbers the dialog
                                        // returns.
                                        when (title) {
                                            in addFoodList -> {//添加饮食记录
                                                // The record's date is
                                                // RecordFragment.recordCalendar.time, and the !!
                                                // fails if there is no UserBasisData instance.
                                                UserEatFoodRecord
                                                    .createDefaultInstance(
                                                        userBasisData = UserBasisData.getInstance()!!,
                                                        represent_date = RecordFragment.recordCalendar.time,
                                                        eat_clazz = FoodClazzState.INGREDIENTS,
                                                        eat_food_id = item.client_id,
                                                        eat_value = weight,
                                                        eat_unit_name = unit,
                                                        eat_meal = MealState.fromHintName(this@AddFoodActivity.title.slice(
                                                            2..3))//餐时状态
                                                    ).insert()
                                                finish()//添加完成后结束活动
                                            }
                                            in createCookbookList -> {//对食材重量进行确认
                                                // The ingredient and weight are stored in the
                                                // cookbook-making table, and this screen then
                                                // closes.
                                                CookbookMaking.createDefaultInstance(
                                                    userBasisData = UserBasisData.getInstance()!!,
                                                    food_id = item.client_id,
                                                    food_value = weight,
                                                    food_unit = unit
                                                ).insert()//制作表中保存食材和重量
                                                finish()//合成完成后结束活动
                                            }
                                            in selectRawFoodList -> {//把选择结果交给PkActivity
                                                // These three keys carry the choice back for the
                                                // PkActivity keys to pick up after finish.
                                                setData("PkActivity_food", item)
                                                setData("PkActivity_value", weight)
                                                setData("PkActivity_unit", unit)
                                                finish()
                                            }
                                            else -> {
                                                throw Exception("未知情况")
                                            }
                                        }
                                    }
                                    .show()
                            }
                        }
                    }
                }
                is CookbookData -> {
                    holder.foodImage.setImageResource(R.drawable.app_image)//显示默认图片
                    holder.foodImage.setImageBitmap(
                        ImageData.getFoodImageBitmap(
                            item.cookbook_image_md5, item.creator_user_id
                        )
                    )

                    holder.foodName.text = item.cookbook_name
                    holder.foodInfo.text = item.fromNameGetElement("热量").let {
                        "${it.roundToString(2)}千卡/份"
                    }
                    when (title) {
                        in (addFoodList + selectCookbookList + createCookbookList + selectRawFoodList) -> {//只有在搜索食材和菜肴时,才能添加
                            holder.item.setOnClickListener {
                                CreateMultipleWheelViewUtil
                                    .createCookbookWeightSelectDialog(cookbookData = item).setOkEvent { g, kg, unit, _ ->
                                        val weight = g.toDouble() + kg.toDouble()
                                        // Dish rows reach this dialog only in addFoodList and
                                        // selectCookbookList. showList keeps only ingredients in
                                        // the two other listed modes.
                                        when (title) {
                                            in addFoodList -> {//添加饮食记录
                                                UserEatFoodRecord
                                                    .createDefaultInstance(
                                                        userBasisData = UserBasisData.getInstance()!!,
                                                        represent_date = RecordFragment.recordCalendar.time,
                                                        eat_clazz = FoodClazzState.COOKBOOK,
                                                        eat_food_id = item.client_id,
                                                        eat_value = weight,
                                                        eat_unit_name = unit,
                                                        eat_meal = MealState.fromHintName(this@AddFoodActivity.title.slice(
                                                            2..3))//餐时状态
                                                    ).insert()
                                                finish()//添加完成后结束活动
                                            }
                                            in selectCookbookList -> {//把选择结果交给PkActivity
                                                setData("PkActivity_food", item)
                                                setData("PkActivity_value", weight)
                                                setData("PkActivity_unit", unit)
                                                finish()
                                            }
                                            else -> {
                                                throw Exception("未知情况")
                                            }
                                        }
                                    }.show(this@AddFoodActivity)
                            }
                        }
                    }
                }
                else -> {
                    // Only ingredients and dishes can be shown. Any other Food subtype in dataList
                    // throws when its row is bound.
                    throw Exception("错误的类型, 必须是类FoodData 或 类CookbookData")
                }
            }

            // Only ingredient-comparison mode hides the details button. Other modes never hide it.
            when (title) {
                in selectRawFoodList -> {
                    holder.next.visibility = View.GONE//选择食材的界面不显示详细信息按钮
                }
            }
            //查看详细信息
            holder.next.setOnClickListener {
                // The details button opens DataDetailsActivity for this row's item in every mode.
                DataDetailsActivity.startActivity(this@AddFoodActivity, item)
            }
            when {
                // Long-press delete is available only in my-food mode, and only while the "my
                // dishes" or "my uploads" tab is the cached selection.
                title == "我的食物"
                        && selectTextViewCache?.id == findViewById<MaterialTextView>(R.id.myDishes).id -> {//我的菜肴的长按功能
                    holder.item.setOnLongClickListener { _, pos ->
                        vibrator()
                        DeletePopupWindow.show(this@AddFoodActivity, this@AddFoodActivity.window.decorView, pos) {//长按删除
                            //删除对应数据库标记
                            (item as CookbookData).delete()
                            // The cache is emptied before the re-click, so changeTextViewColor
                            // sees a change and the tab reloads without the deleted row.
                            selectTextViewCache = null//删除后, 将标签选择状态置空
                            this@AddFoodActivity.onClick(findViewById(R.id.myDishes))
                            it.dismiss()
                        }
                    }
                }
                title == "我的食物"
                        && selectTextViewCache?.id == findViewById<MaterialTextView>(R.id.myUpload).id -> {//我的上传的长按功能
                    holder.item.setOnLongClickListener { _, pos ->
                        vibrator()
                        DeletePopupWindow.show(this@AddFoodActivity, this@AddFoodActivity.window.decorView, pos) {//长按删除
                            //删除对应数据库标记
                            (item as FoodIngredientsData).delete()
                            selectTextViewCache = null//删除后, 将标签选择状态置空
                            this@AddFoodActivity.onClick(findViewById(R.id.myUpload))
                            it.dismiss()
                        }
                    }
                }
                else -> {//禁止所有长按
                    // A no-op listener replaces any delete listener a recycled holder still has
                    // from an earlier tab.
                    holder.item.setOnLongClickListener { _, _ -> }
                }
            }
        }
    }
}
