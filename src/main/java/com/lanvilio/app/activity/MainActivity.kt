/*
 * Hosts four tab fragments under a bottom navigation bar and, at start, routes the user to privacy
 * consent, login or body-data entry. onCreate first adds and shows the prebuilt home fragment
 * through initView, then checkPrivacy either shows PrivacyDialogFragment or goes straight to
 * checkOneRun. Taps on the four nav layouts reach onClick, which maps the view id to a tab name
 * through nvaIdToTagMap and passes that name to switchNavColor and switchFragment. fragmentsMap is
 * the shared state: a null entry means that tab's fragment has not been created yet, and
 * switchFragment creates and adds it on first use.
 */
package com.lanvilio.app.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import com.lanvilio.app.R
import com.lanvilio.app.activity.loginActivity.PhoneNumberLoginActivity
import com.lanvilio.app.activity.myFragmentToActivity.BodyDataActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserHistoryBodyData
import com.lanvilio.app.data.enumClass.SexState
import com.lanvilio.app.fragments.HomeFragment
import com.lanvilio.app.fragments.MotionFragment
import com.lanvilio.app.fragments.MyFragment
import com.lanvilio.app.fragments.RecordFragment
import com.lanvilio.app.service.SyncService
import com.lanvilio.app.view.ListView

class MainActivity : BaseActivity() {
    companion object {
        /**
         * Starts MainActivity from the given activity with a plain explicit intent and no extras.
         */
        fun startActivity(activity: Activity) {
            activity.startActivity(Intent(activity, MainActivity::class.java))
        }
    }

    //初始化四个Fragment对象以备用, 其中必须初始化好首页
    private val fragmentsMap = mutableMapOf<String, Fragment?>(
        "首页" to returnFragment("首页"), "运动" to null, "记录" to null, "我的" to null
    )

    //用于记录上一次导航栏点击的对象是什么, 防止重复点击
    private var checkNav: LinearLayoutCompat? = null

    //把导航栏的id和显示的Fragment名字对应
    private val nvaIdToTagMap by lazy {
        // Built lazily because findViewById only finds the nav views after setContentView. The
        // keys are ids read back from those views, so a tap's v.id looks up its tab name; getValue
        // on any other id would throw.
        mapOf<Int, String>(
            findViewById<LinearLayoutCompat>(R.id.navHome).id to "首页",
            findViewById<LinearLayoutCompat>(R.id.navMotion).id to "运动",
            findViewById<LinearLayoutCompat>(R.id.navRecord).id to "记录",
            findViewById<LinearLayoutCompat>(R.id.navMy).id to "我的"
        )
    }

    //更换导航栏颜色, 好看~
    private val nvaTextNoGetColor by lazy {
        // Lazy so the resources are read on first use, after the activity is created; passing a
        // null theme reads the color without theme attributes.
        resources.getColor(R.color.nva_text_no_get, null)
    }
    private val nvaTextGetColor by lazy {
        resources.getColor(R.color.nva_text_get, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, which needs R.id.home_fragment and the nav
        // views.
        setContentView(R.layout.activity_main)

        initView()
        // Runs after initView, so the home tab is already in place behind the consent dialog.
        checkPrivacy()

    }

    //检查隐私协议是否同意
    private fun checkPrivacy() {
        val sharedPreferences =
            getSharedPreferences("用户是否同意隐私协议", Context.MODE_PRIVATE)
        // Defaults to false, so a fresh install or cleared app data always shows the dialog.
        val ok = sharedPreferences.getBoolean("同意", false)
        if (!ok) {
            // The lambda runs when the dialog's confirm button is pressed with the box ticked, and
            // it receives the dialog itself so it can dismiss it.
            PrivacyDialogFragment.show(this) {
                val sharedPreferences =
                    getSharedPreferences("用户是否同意隐私协议", Context.MODE_PRIVATE)
                // The core-ktx edit helper applies the change asynchronously, because commit
                // defaults to false.
                sharedPreferences.edit {
                    putBoolean("同意", true)
                }
                // This runs once the user agrees and the flag is saved; launches where the flag is
                // already set skip the dialog and check at once.
                runOnUiThread {
                    it.dismiss()
                    checkOneRun()
                }
            }
        } else checkOneRun()
    }

    //检查第一次运行的应用(何时再次运行, 也是检查用户是否第一次进入该应用)
    private fun checkOneRun() {

        // A null user basis is treated as not logged in. A logged-in user whose sex is UNKNOWN or
        // who has no current body record is sent to BodyDataActivity.
        val userBasisData = UserBasisData.getInstance()
        val userBodyData = UserHistoryBodyData.getCurrentInstance()

        // 还未登录
        if (userBasisData == null) {


            // 判断是否是第一次初始化进入MainActivity
            val sharedPreferences = getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
            val isInit = sharedPreferences.getBoolean("isInit", false)
            // The isInit flag limits the ImageData wipe and the login redirect to the first launch
            // until this preference is cleared; later launches without a login stay on
            // MainActivity.
            if (!isInit) {

                ImageData.clearAllData()
                PhoneNumberLoginActivity.startActivity(this)

                // The flag is written right after login is started, so it stays set even if the
                // user leaves the login screen without signing in.
                sharedPreferences.edit().putBoolean("isInit", true).apply()
            }

        } else {

            // 判断用户有没有填写身体信息
            if (userBasisData.user_sex == SexState.UNKNOWN || userBodyData == null) {
                BodyDataActivity.startActivity(this)
                return
            }

        }

    }


    private fun initView() {
        val transaction = supportFragmentManager.beginTransaction()
        // At this point only the home entry is non-null, so only HomeFragment is added here; the
        // other tabs are added later by switchFragment.
        for (nowFragment in fragmentsMap.values) {
            if (nowFragment != null) {
                transaction.add(R.id.home_fragment, nowFragment)
            }
        }
        transaction.commit()
        // Home is shown in a second transaction, and marked as the tapped tab.
        checkNav = findViewById(R.id.navHome)
        switchFragment("首页")
    }


    /**
     * Sync and the body-history load run before super.onResume on every resume, including the
     * first one after onCreate.
     */
    override fun onResume() {
        // 同步数据
        SyncService.startSync()

        UserHistoryBodyData.getAllInstance()
        super.onResume()
    }

    /**
     * Scroll-to-top runs whenever the previous tap was home, before the new id is checked, so
     * tapping another tab from home also scrolls the home list back. The cast holds because the
     * home entry is filled with a HomeFragment at construction.
     */
    override fun onClick(v: View?) {

        // 当上次点击的是首页时, 让列表快速滚回顶点
        if (checkNav != null && checkNav!!.id == findViewById<LinearLayoutCompat>(R.id.navHome).id) {
            val view =
                (fragmentsMap["首页"] as HomeFragment).view?.findViewById<ListView>(R.id.listView)
            view?.smoothScrollToPosition(0)
        }

        // Non-short-circuit or evaluates all four id comparisons. A null view or a non-nav id
        // skips the switch and leaves checkNav unchanged.
        val nowClickId = v?.id
        // 当前点击的根布局ID必须在Nav栏中, 就执行
        if ((nowClickId == findViewById<LinearLayoutCompat>(R.id.navHome).id) or (nowClickId == findViewById<LinearLayoutCompat>(
                R.id.navMotion
            ).id) or (nowClickId == findViewById<LinearLayoutCompat>(R.id.navRecord).id) or (nowClickId == findViewById<LinearLayoutCompat>(
                R.id.navMy
            ).id)
        ) {
            // 获取点击的标签名字
            val checkTag = nvaIdToTagMap.getValue(v!!.id)

            //记录本次点击的导航栏
            checkNav = findViewById<LinearLayoutCompat>(v.id)

            //进行导航栏切换时的操作----颜色和图片, 和fragment切换
            switchNavColor(checkTag)
            // The color update and the fragment switch use the same tag, so the highlighted icon
            // and the visible page stay in step; tapping the current tab redoes both.
            switchFragment(checkTag)
        }
    }


    //切换时对于颜色的变化
    private fun switchNavColor(navName: String) {
        //先全部改为未选中的颜色和图片
        findViewById<ImageView>(R.id.navHomeImage).setImageResource(R.drawable.nav_home_image_no_get)
        // Because every tab is reset first, the when below only has to highlight one tab; a name
        // outside the four tags leaves all tabs unselected.
        findViewById<TextView>(R.id.navHomeText).setTextColor(nvaTextNoGetColor)

        findViewById<ImageView>(R.id.navMotionImage).setImageResource(R.drawable.nav_motion_image_no_get)
        findViewById<TextView>(R.id.navMotionText).setTextColor(nvaTextNoGetColor)

        findViewById<ImageView>(R.id.navRecordImage).setImageResource(R.drawable.nav_record_image_no_get)
        findViewById<TextView>(R.id.navRecordText).setTextColor(nvaTextNoGetColor)

        findViewById<ImageView>(R.id.navMyImage).setImageResource(R.drawable.nav_my_image_no_get)
        findViewById<TextView>(R.id.navMyText).setTextColor(nvaTextNoGetColor)

        //在更换上被选中的图片
        when (navName) {
            "首页" -> {
                findViewById<ImageView>(R.id.navHomeImage).setImageResource(R.drawable.nav_home_image_get)
                findViewById<TextView>(R.id.navHomeText).setTextColor(nvaTextGetColor)
            }

            "运动" -> {
                findViewById<ImageView>(R.id.navMotionImage).setImageResource(R.drawable.nav_motion_image_get)
                findViewById<TextView>(R.id.navMotionText).setTextColor(nvaTextGetColor)
            }

            "记录" -> {
                findViewById<ImageView>(R.id.navRecordImage).setImageResource(R.drawable.nav_record_image_get)
                findViewById<TextView>(R.id.navRecordText).setTextColor(nvaTextGetColor)
            }

            "我的" -> {
                findViewById<ImageView>(R.id.navMyImage).setImageResource(R.drawable.nav_my_image_get)
                findViewById<TextView>(R.id.navMyText).setTextColor(nvaTextGetColor)
            }
        }
    }

    //根据名字返回Fragment对象
    private fun returnFragment(fragmentName: String): Fragment {
        // Each call builds a new instance. A name outside the four tags throws, so callers must
        // pass only keys of fragmentsMap.
        return when (fragmentName) {
            "首页" -> HomeFragment()
            "运动" -> MotionFragment()
            "记录" -> RecordFragment()
            "我的" -> MyFragment()
            else -> throw Exception("没有这样的页面!")
        }
    }

    private fun switchFragment(fragmentName: String) {
        // Hiding every created fragment and then showing one keeps each fragment's view and state
        // alive across tab switches instead of replacing them.
        val transaction = supportFragmentManager.beginTransaction()
        // 隐藏所有的 Fragment
        for (hideFragment in fragmentsMap.values) {
            if (hideFragment != null) {
                transaction.hide(hideFragment)
            }
        }

        //显示被选中的Fragment
        var showFragmentObj = fragmentsMap.getValue(fragmentName)
        // Example: the first tap on 运动 finds null, creates a MotionFragment, stores it in
        // fragmentsMap and adds it in this same transaction; a second tap finds the stored
        // instance and only shows it.
        if (showFragmentObj == null) {
            showFragmentObj = returnFragment(fragmentName)
            fragmentsMap[fragmentName] = showFragmentObj
            transaction.add(R.id.home_fragment, showFragmentObj)
        }

        transaction.show(showFragmentObj)
        transaction.commit()
    }


}
