/*
 * Shows and edits the user's sex, birth date, activity level, weight and height. initView fills
 * the views from the UserBasisData singleton and the current UserHistoryBodyData record, and the
 * row clicks open dialogs that write values back into the matching TextViews. The ok click reads
 * those texts, updates the basis record, inserts a history record and finishes. A user_sex of
 * UNKNOWN marks first-time setup.
 */
package com.lanvilio.app.activity.myFragmentToActivity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.lanvilio.app.R
import com.lanvilio.app.base.ActivityCollector
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserHistoryBodyData
import com.lanvilio.app.data.enumClass.DataState
import com.lanvilio.app.data.enumClass.SexState
import com.lanvilio.app.data.enumClass.WeightAimsState
import com.lanvilio.app.dialogFragment.SetActionLevelFragment
import com.lanvilio.app.dialogFragment.SetBodyWeightFragment
import com.lanvilio.app.dialogFragment.SetDateOfBirthFragment
import com.lanvilio.app.dialogFragment.SetHeightFragment
import com.lanvilio.app.net.RequestsUtil
import com.lanvilio.app.util.getStartOfDay
import com.lanvilio.app.util.printlnDebug
import com.lanvilio.app.util.roundToString
import com.lanvilio.app.util.toDate
import com.lanvilio.app.util.toSimpleDateString
import com.lanvilio.app.util.toast
import kotlinx.android.synthetic.main.activity_body_data.*
import java.util.Date

/**
 * 身体数据
 */
class BodyDataActivity : BaseActivity() {

    companion object {

        fun startActivity(activity: BaseActivity) {
            activity.startActivity(Intent(activity, BodyDataActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_body_data)
        titleView.setFinishClickListener(this)
        initView()
    }

    private fun initView() {
        // Throws when there is no UserBasisData instance, so one must exist before this screen
        // opens.
        val userBasisData: UserBasisData = UserBasisData.getInstance() ?: throw Exception("userBasisData为null")

        //设置性别
        when (userBasisData.user_sex) {
            SexState.MAN -> {
                sexMan.toggle()
            }
            SexState.GIRL -> {
                sexGirl.toggle()
            }
            // For first-time setup neither sex button is checked and the title's cancel icon is
            // hidden, so leaving goes through onBackPressed.
            SexState.UNKNOWN -> {
                titleView.findViewById<AppCompatImageView>(R.id.cancel).visibility = View.GONE
            }
            else -> {}
        }

        //设置生日
        dateOfBirthText.text = userBasisData.user_date_of_birth.time.toSimpleDateString()

        //设置运动等级
        actionLevelText.text = userBasisData.user_activity_level.toString()

        //设置体重和身高
        UserHistoryBodyData.getCurrentInstance()?.also { userHistoryBodyData ->
            //设置体重
            ("${userHistoryBodyData.user_weight.roundToString(2)}").also {
                // Without a current history record these views keep their layout text, which the
                // ok check compares against the no-content placeholder.
                bodyWeightText.text = it
            }
            //设置身高
            ("${userHistoryBodyData.user_height.roundToString(2)}").also {
                heightText.text = it
            }
        }

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The two sex buttons act as a pair: clicking one checks it and unchecks the other, so
            // clicks leave at most one checked.
            sexMan.id -> {
                if (!sexMan.isChecked) sexMan.toggle()
                if (sexGirl.isChecked) sexGirl.toggle()
            }
            sexGirl.id -> {
                if (!sexGirl.isChecked) sexGirl.toggle()
                if (sexMan.isChecked) sexMan.toggle()
            }
            bodyWeight.id -> {
                SetBodyWeightFragment.show(this,bodyWeightText)
            }
            dateOfBirth.id -> {
                SetDateOfBirthFragment.show(this,dateOfBirthText)
            }
            actionLevel.id -> {
                SetActionLevelFragment.show(this,actionLevelText)
            }
            height.id -> {
                SetHeightFragment.show(this,heightText)
            }

            ok.id -> {
                val s: String = resources.getString(R.string.text_view_no_content)
                // Saving needs a checked sex, and none of the four value texts may still equal the
                // no-content placeholder string.
                if ((sexMan.isChecked || sexGirl.isChecked) &&
                    bodyWeightText.text.toString() != s &&
                    dateOfBirthText.text.toString() != s &&
                    actionLevelText.text.toString() != s &&
                    heightText.text.toString() != s) {

                    val userBasisData: UserBasisData = UserBasisData.getInstance()!!
                    // Without a current history record, a default one is built from the basis data
                    // and then given the entered weight and height.
                    val userHistoryBodyData: UserHistoryBodyData = UserHistoryBodyData.getCurrentInstance() ?: UserHistoryBodyData.createDefaultInstance(userBasisData)
                    userHistoryBodyData.apply {
                        user_weight = bodyWeightText.text.toString().toDouble()
                        user_height = heightText.text.toString().toDouble()
                    }
                    printlnDebug("userBasisData-", userBasisData)
                    // This check must run before the apply below overwrites user_sex. On the first
                    // save the start and end weights both equal the entered weight, e.g. 65.0, and
                    // the weekly change is 0.0.
                    if (userBasisData.user_sex == SexState.UNKNOWN) {//第一次设置身体数据
                        userBasisData.apply {
                            user_weight_aims = WeightAimsState.MAINTAIN_WEIGHT
                            user_start_weight = userHistoryBodyData.user_weight
                            user_end_weight = userHistoryBodyData.user_weight
                            user_week_weight = 0.0
                        }
                    }
                    userBasisData.apply {
                        user_sex = if (sexMan.isChecked) SexState.MAN else SexState.GIRL
                        user_date_of_birth = dateOfBirthText.text.toString().toDate()
                        user_activity_level = actionLevelText.text.toString().toDouble()
                        change_date = Date()
                        // CHANGE_NO_SYNC flags the record as changed locally, and update persists
                        // it before it is passed to RequestsUtil.
                        data_state = DataState.CHANGE_NO_SYNC
                    }.update()
                    RequestsUtil.setDataOnUserBasisData(userBasisData)

                    // Each save inserts the history record with represent_date set to the start of
                    // the current day.
                    userHistoryBodyData.apply {
                        change_date = Date()
                        represent_date = Date().getStartOfDay()
                        data_state = DataState.CHANGE_NO_SYNC
                    }.insert()

                    finish()
                } else {
                    toast("")
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        UserBasisData.getInstance()?.apply {
            if (this.user_sex == SexState.UNKNOWN) {
                // Back during first-time setup finishes every activity. A missing basis record
                // throws after the activity has already started finishing.
                ActivityCollector.finishAll()
            }
        } ?: throw Exception("userBasisData为null")
    }

}
