/*
 * Collects a new health trend from a form and saves it. A depth-first walk of the window's view
 * tree finds the rows tagged "项目", onCreate labels the first four with names and hints, and the
 * title bar's right action reads those same four inputs. Name and unit must be non-blank and the
 * current value numeric, while a non-numeric target falls back to Double.MAX_VALUE. On success a
 * HealthTrends record for the current user is inserted and the screen closes.
 */
package com.lanvilio.app.activity.homeFragmentToActivity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.children

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.HealthTrends
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.util.isDouble
import com.lanvilio.app.util.toast
import com.lanvilio.app.view.TitleView

import java.util.Date

//创建健康趋势
class AddHealthTrendsActivity: BaseActivity() {

    companion object{
        fun startActivity(activity: BaseActivity){
            activity.startActivity(Intent(activity, AddHealthTrendsActivity::class.java))
        }
    }

    //遍历整个页面 收集标签为"项目"的布局
    private val projectList by lazy {
        val decorView: View = window.decorView
        val viewList = ArrayList<LinearLayoutCompat>()
        val groupStack = ArrayList<ViewGroup>()
        if (decorView is ViewGroup) {
            groupStack.add(decorView)
        }
        while (groupStack.isNotEmpty()) {
            val group = groupStack.removeAt(groupStack.lastIndex)
            val childGroups = ArrayList<ViewGroup>()
            for (view in group.children) {
                if (view is ViewGroup) {
                    // Inserting at index 0 reverses the group's child groups, so after addAll its
                    // first child group sits at the stack's end and is popped next, keeping the
                    // walk in layout order.
                    childGroups.add(0, view)
                }
                if (view.tag == "项目") {
                    viewList.add(view as LinearLayoutCompat)
                }
            }
            groupStack.addAll(childGroups)
        }
        return@lazy viewList
    }
    private val projectNameList = listOf("项目名称:","单位:","当前值:","目标值:")
    private val projectHintList = listOf("如体重","如千克(选填)","如20","选填")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_health_trends)

        // projectList is first read here, after setContentView, so the walk sees the inflated
        // layout; fewer than four tagged rows would make the index lookup throw.
        for (i in 0..3){
            val projectName = projectList[i].findViewWithTag<MaterialTextView>("项目名称")
            projectName.text = projectNameList[i]
            val projectEdit = projectList[i].findViewWithTag<TextInputEditText>("项目输入框")
            projectEdit.hint = projectHintList[i]
        }

        findViewById<TitleView>(R.id.titleView).setFinishClickListener(this)
        findViewById<TitleView>(R.id.titleView).setRightViewClickListener {
            val infoList = ArrayList<String>()
            for (i in 0..3){
                val projectEdit = projectList[i].findViewWithTag<TextInputEditText>("项目输入框")
                // Trimming means a field holding only spaces counts as empty in the checks below.
                infoList.add(projectEdit.text.toString().trim())
            }
            if (infoList[0] == ""){
                toast("请输入项目名称")
                return@setRightViewClickListener
            }
            if (infoList[1] == ""){
                toast("请输入项目单位")
                return@setRightViewClickListener
            }
            if (!isDouble(infoList[2])){
                toast("当前值必须为数字")
                return@setRightViewClickListener
            }
            // The !! throws if no user data instance exists.
            HealthTrends.createDefaultInstance(UserBasisData.getInstance()!!,infoList[0],infoList[1],
                Date(),infoList[2].toDouble(),
                if (isDouble(infoList[3]))infoList[3].toDouble()else Double.MAX_VALUE).insert()
            toast("创建成功")
            finish()
        }
    }
}
