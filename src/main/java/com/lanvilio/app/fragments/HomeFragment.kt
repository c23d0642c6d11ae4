/*
 * Builds the home screen as a single grid list: a header view with the user's figures, shortcut
 * buttons and four diet tags, then recipe cards for the chosen tag, then a blank tail.
 * HomeHeadView fills its own numbers and charts and starts other screens from its buttons. The
 * fragment owns the tag selection and refills the shared list when a tag changes. onCreateView
 * adds the header and tail to the wrapping adapter, and onStart attaches the layout manager and
 * adapter to the list once per view. onDestroyView detaches them so a recreated view can attach
 * them again.
 */
package com.lanvilio.app.fragments

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.activity.homeFragmentToActivity.CreateCookbookActivity
import com.lanvilio.app.activity.homeFragmentToActivity.DishCategoryActivity
import com.lanvilio.app.activity.homeFragmentToActivity.FoodCategoryActivity
import com.lanvilio.app.activity.homeFragmentToActivity.FoodUploadActivity
import com.lanvilio.app.activity.homeFragmentToActivity.HealthTrendsActivity
import com.lanvilio.app.activity.homeFragmentToActivity.SearchActivity
import com.lanvilio.app.activity.loginActivity.PhoneNumberLoginActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.DataDetailsActivity
import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.CookbookTag
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserHistoryBodyData
import com.lanvilio.app.util.dp2px
import com.lanvilio.app.util.roundToString
import com.lanvilio.app.util.toSimpleDateString
import com.lanvilio.app.view.CheckedTextView
import com.lanvilio.app.view.HomeUserInfoShowView
import com.lanvilio.app.view.ListView
import com.lanvilio.app.view.test.lineCharView.LineChartView

import java.util.ArrayList

class HomeFragment : Fragment(), View.OnClickListener {

    /**
     * True once the current view's list has been wired in onStart. onDestroyView resets it so the
     * next view is wired again.
     */
    private var isStart = false
    /**
     * The tag that is currently checked, or null before any tag has been chosen. Clicks use it to
     * uncheck the old tag and to ignore a repeat click on the same one.
     */
    private var tagClickCache:CheckedTextView? =null

    /**
     * The inner adapter holds this same list object, so initRecommendedDiet changes what the
     * adapter shows by clearing and refilling it.
     */
    private val dataList: MutableList<CookbookTag> = ArrayList()
    private val dataListAdapter = Adapter(dataList)
    /**
     * Lazy, so it is built only when context exists. It has two spans, and the span lookup set in
     * onCreateView decides how wide the header and tail are.
     */
    private val layoutManager: GridLayoutManager by lazy { GridLayoutManager(context, 2) }
    /**
     * Lazy and built from activity!!, so it may only be first touched while the fragment is
     * attached. The same instance is reused for every view the fragment creates.
     */
    private val headView: HomeHeadView by lazy { HomeHeadView(activity!!) }
    private val headAndTailViewAdapter = ListView.HeadAndTailViewAdapter(dataListAdapter)

    private inner class Adapter(private val list: List<CookbookTag>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val item: FrameLayout = view.findViewById(R.id.item)
            val cookbookImage: ImageView = view.findViewById(R.id.cookbookImage)
            val cookbookName: TextView = view.findViewById(R.id.cookbookName)
            val cookbookInfo: TextView = view.findViewById(R.id.cookbookInfo)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_recommended_diet, parent, false))
        }



        // Looks each tag's cookbook up again by id. The !! relies on initRecommendedDiet keeping
        // only tags whose cookbook was found.
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ViewHolder -> {
                    val cookbookData = CookbookData.getInstanceFromId(null, list[position].cookbook_id)!!
                    val image = ImageData.getFoodImageBitmap(cookbookData.cookbook_image_md5, cookbookData.creator_user_id)
                    holder.apply {
                        if (cookbookImage.isEnabled) {
                            cookbookImage.setImageBitmap(image)
                        }
                        cookbookName.text = cookbookData.cookbook_name
                        // Shows the cookbook's calorie element rounded to a whole number, followed
                        // by a per-serving unit.
                        cookbookInfo.text = cookbookData.fromNameGetElement("热量").roundToString(0) + "千卡/1份"

                        item.setOnClickListener {
                            DataDetailsActivity.startActivity(activity as BaseActivity, cookbookData)
                        }
                    }
                    // Even positions get a 4dp left inset and odd positions a 4dp right inset, so
                    // the two columns of the grid keep a gap on their outer sides.
                    if (position % 2 == 0) {
                        holder.item.setPadding(4.dp2px(), 0, 0, 0)
                    } else {
                        holder.item.setPadding(0, 0.dp2px(), 4.dp2px(), 0)
                    }

                }
            }

        }
    }

    /**
     * Header of the home list. It is inflated from its own layout, and initViewData must run
     * before its numbers, charts and button listeners are live.
     */
    class HomeHeadView : FrameLayout, View.OnClickListener {
        constructor(context: Context) : super(context) {
            init(context)
        }

        constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
            init(context)
        }

        constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
            init(context)
        }

        fun init(context: Context) {
            View.inflate(context, R.layout.view_home_head, this)
        }

        /**
         * Runs on every onStart. Each call refreshes the user info widget, sets this view as click
         * listener on all nine shortcut views, then fills the user numbers and the trend charts.
         */
        fun initViewData() {
            findViewById<HomeUserInfoShowView>(R.id.homeUserInfoShowView).dataToView()

            for (view in listOf(
                findViewById<View>(R.id.searchView),
                findViewById<View>(R.id.foodCategory),
                findViewById<View>(R.id.dishMaking),
                findViewById<View>(R.id.foodUpload),
                findViewById<View>(R.id.toChartActivity),

                findViewById<View>(R.id.foodCategory_2),
                findViewById<View>(R.id.dishCategory_2),
                findViewById<View>(R.id.dishMaking_2),
                findViewById<View>(R.id.foodUpload_2),
            )) {
                view.setOnClickListener(this)
            }

            // initUserInfoView runs first, so it shows the current record's weight before
            // initHealthTrendsView overwrites that weight with the target weight.
            this.apply {
                initUserInfoView()
                initHealthTrendsView()
            }
        }

        /**
         * Each field is filled only when its data exists. When it does not, the text keeps
         * whatever it had before.
         */
        private fun initUserInfoView() {
            val userBasisData = UserBasisData.getInstance()
            if (userBasisData != null) {
                this.findViewById<TextView>(R.id.aims).text = userBasisData.user_weight_aims.hintName
            }

            val userHistoryBodyData = UserHistoryBodyData.getCurrentInstance()
            if (userHistoryBodyData != null) {
                findViewById<TextView>(R.id.currentWeight).text = "${userHistoryBodyData.user_weight.roundToString(1)}kg"
                findViewById<TextView>(R.id.bmi).text = userHistoryBodyData.BMI.roundToString(1)
            }

        }

        /**
         * Fills the weight and BMI figures and their charts. Both need the basic user data and a
         * current body record. Without them it shows masked figures and empty charts.
         */
        private fun initHealthTrendsView() {
            val nowMilisecond = System.currentTimeMillis()

            val userBasisData = UserBasisData.getInstance()
            val userHistoryBodyData = UserHistoryBodyData.getCurrentInstance()

            if (userBasisData != null && userHistoryBodyData != null) {
                // keep only records dated within ten days of now
                val list = UserHistoryBodyData.getAllInstance()
                    .filter {
                        nowMilisecond - 864000000L < it.represent_date.time
                                && it.represent_date.time < nowMilisecond + 864000000L
                    }

                this.apply {
                    val endWeight = userBasisData.user_end_weight
                    findViewById<TextView>(R.id.weightNumberShow).text = "体重\n" + endWeight.roundToString(1) + "kg"
                    var list0:List<Pair<Float, String>> = list.map { it.user_weight.toFloat() to it.represent_date.time.toSimpleDateString()  }
                    // Keeps at most the last seven points in the order getAllInstance returns
                    // them. For 10 records, lastIndex is 9 and subList(3, 10) gives 7. For 7 or
                    // fewer records, the whole list is used.
                    val recentlyRecordList = if (list0.size >= 8) list0.subList(list0.lastIndex - 6, list0.size) else list0
                        findViewById<LineChartView>(R.id.weightChartShow).setData(recentlyRecordList, endWeight.toFloat(), false)
                    // Sets the current record's weight to the target weight before reading its
                    // BMI. The value read is then shown as the BMI figure and used as the BMI
                    // chart's reference value.
                    userHistoryBodyData.user_weight = endWeight
                    val endWeightBMI = userHistoryBodyData.BMI
                    // implausibly large BMI values are shown as 460
                    findViewById<TextView>(R.id.bmiNumberShow).text = "BMI\n" +
                        (if (endWeightBMI > 1024.0) 460.0 else endWeightBMI).roundToString(1)
                    // The BMI chart uses the same records and the same seven-point cut as the
                    // weight chart.
                    list0 = list.map { it.BMI.toFloat() to it.represent_date.time.toSimpleDateString()  }
                    val recentlyRecordList1 =
                        if (list0.size >= 8) list0.subList(list0.lastIndex - 6, list0.size) else list0

                    findViewById<LineChartView>(R.id.bmiChartShow).setData(recentlyRecordList1, endWeightBMI.toFloat(), false)

                }

            } else {
                this.apply {
                    findViewById<TextView>(R.id.weightNumberShow).text = "体重\n****"
                    findViewById<LineChartView>(R.id.weightChartShow).setData(emptyList(), 0F, false)
                    findViewById<TextView>(R.id.bmiNumberShow).text = "BMI\n****"
                    findViewById<LineChartView>(R.id.bmiChartShow).setData(emptyList(), 0F, false)
                }

            }

        }

        /**
         * Matches the clicked view's id against the shortcut views. Search and both category
         * screens open without a check. Dish making, food upload and the chart screen open the
         * phone login screen instead when no user data exists. The casts need the view's context
         * to be a BaseActivity, which holds because headView is built from the fragment's
         * activity.
         */
        override fun onClick(v: View?) {
            val id = v?.id
            when {
                id == findViewById<View>(R.id.searchView).id -> {
                    SearchActivity.startActivity(context as BaseActivity)
                }

                id == findViewById<View>(R.id.foodCategory).id ||
                        id == findViewById<View>(R.id.foodCategory_2).id -> {
                    FoodCategoryActivity.startActivity(context as BaseActivity)
                }

                id == findViewById<View>(R.id.dishCategory_2).id -> {
                    DishCategoryActivity.startActivity(context as BaseActivity)
                }

                id == findViewById<View>(R.id.dishMaking).id ||
                        id == findViewById<View>(R.id.dishMaking_2).id -> {
                    if (UserBasisData.getInstance() == null) {
                        PhoneNumberLoginActivity.startActivity(context as BaseActivity)
                    } else {
                        CreateCookbookActivity.startActivity(context as BaseActivity)
                    }
                }

                id == findViewById<View>(R.id.foodUpload).id ||
                        id == findViewById<View>(R.id.foodUpload_2).id -> {
                    if (UserBasisData.getInstance() == null) {
                        PhoneNumberLoginActivity.startActivity(context as BaseActivity)
                    } else {
                        FoodUploadActivity.startActivity(context as BaseActivity)
                    }
                }

                id == findViewById<View>(R.id.toChartActivity).id -> {
                    if (UserBasisData.getInstance() == null) {
                        PhoneNumberLoginActivity.startActivity(context as BaseActivity)
                    } else {
                        HealthTrendsActivity.startActivity(context as BaseActivity)
                    }
                }
            }
        }
    }


    /**
     * Only sets up the adapter and layout manager here. The list inside the returned layout is
     * wired in onStart, after view is available.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        headAndTailViewAdapter.addHeadView(headView)
        // Added once per fragment instance: a view created again finds the tail already there.
        if (headAndTailViewAdapter.mTailViewList.isEmpty()) headAndTailViewAdapter.addTailView(FrameLayout(context!!).also {
            // The tail is a blank 64dp strip at the end of the list.
            it.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 64.dp2px())
        })
        // Lets the wrapper give its header and tail rows a width of their own in the two-span
        // grid.
        layoutManager.spanSizeLookup = headAndTailViewAdapter.getSpanSizeLookup(layoutManager)


        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * Needs headView and view, so it relies on onCreateView having run for this view.
     */
    override fun onStart() {
        super.onStart()
        this.apply {
            headView.initViewData()
            // Listeners and the list's adapter are wired only on the first start of each view
            // (onDestroyView clears the flag). initViewData above runs on every start so the user
            // figures are refreshed.
            if (!isStart) {
                listOf(
                    headView.findViewById<CheckedTextView>(R.id.lowFat),
                    headView.findViewById<CheckedTextView>(R.id.highProtein),
                    headView.findViewById<CheckedTextView>(R.id.lowCarbohydrate),
                    headView.findViewById<CheckedTextView>(R.id.highCarbohydrate),
                ).forEach {
                    it.setOnClickListener(this)
                }
                view!!.findViewById<ListView>(R.id.listView).layoutManager = layoutManager
                view!!.findViewById<ListView>(R.id.listView).adapter = headAndTailViewAdapter
                view!!.findViewById<ListView>(R.id.listView).isNestedScrollingEnabled = true

                // On the first view this simulates a click on the first tag to select it by
                // default; tagClickCache is still null then, so nothing is unchecked. A view
                // created again keeps the tag chosen before.
                if (tagClickCache == null) onClick(headView.findViewById<CheckedTextView>(R.id.lowFat))
                isStart = true
            }
        }

    }

    /**
     * The old list lets the shared layout manager, adapter and head view go, so a view created
     * again (e.g. back from the back stack) gets them in onStart.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        view!!.findViewById<ListView>(R.id.listView).apply { adapter = null; layoutManager = null }
        isStart = false
    }

    /**
     * Handles only the four tag views. Any other view falls through to the empty else branch.
     */
    override fun onClick(v: View?) {
       val id =  v?.id
        when(true){
            id == headView.findViewById<CheckedTextView>(R.id.lowFat).id,
            id == headView.findViewById<CheckedTextView>(R.id.highProtein).id,
            id == headView.findViewById<CheckedTextView>(R.id.lowCarbohydrate).id,
            id == headView.findViewById<CheckedTextView>(R.id.highCarbohydrate).id-> {
                // A click on the tag that is already checked does nothing, so one tag always stays
                // checked, like a radio group.
                if (tagClickCache?.id == v!!.id){
                    return
                }
                // Unchecks the old tag, then checks the clicked one. For example, going from
                // lowFat to highProtein toggles lowFat off and highProtein on. Then it loads
                // recipes for the text inside highProtein.
                tagClickCache?.toggle()
                tagClickCache = (v as CheckedTextView).also { it.toggle() }
                initRecommendedDiet(
                    v.findViewById<MaterialTextView>(R.id.textView).text.toString()
                )
            }
            else -> {}
        }
    }

    /**
     * Replaces the list with the cookbooks tagged with the given text. If nothing matches, the
     * grid shows only the header and the tail.
     */
    private fun initRecommendedDiet(tag: String) {
        dataList.clear()
        // Only dishes that are found and have a picture are shown, as on the dish category screen.
        dataList.addAll(CookbookTag.getAllInstanceFromTag(null, tag).filter {
            (CookbookData.getInstanceFromId(null, it.cookbook_id)?.cookbook_image_md5 ?: "") != ""
        })
        // Uses the inner adapter's notify. The recipe rows are refreshed through the wrapper that
        // holds that adapter.
        dataListAdapter.notifyDataSetChanged()
    }
}
