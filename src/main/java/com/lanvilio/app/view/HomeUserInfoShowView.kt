/*
 * Compound view that shows the user's avatar, name, today's check-in count, weight aim, and BMI
 * and weight. Every constructor goes through initViewData, which inflates the layout and wires the
 * click that opens SignInShowActivity. dataToView pulls from static holders and singletons into
 * the child views, and it must be called explicitly after construction and whenever that data
 * changes.
 */
package com.lanvilio.app.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView

import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.activity.homeFragmentToActivity.signIn.SignInShowActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.CheckInRecord
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserHistoryBodyData
import com.lanvilio.app.data.enumClass.WeightAimsState

class HomeUserInfoShowView : LinearLayout {

    /**
     * Set in initViewData and cast to BaseActivity on click, so the view needs a BaseActivity
     * context or that cast throws.
     */
    private lateinit var mContext: Context

    constructor(context: Context) : super(context) {
        initViewData(context)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initViewData(context)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) :
            super(context, attributeSet, defStyleAttr) {
        initViewData(context)
    }

    private fun initViewData(context: Context) {
        mContext = context
        inflate(context, R.layout.view_home_user_info_show, this)
        initOnClickListener()
    }

    /**
     * All three items are reset before one is toggled, so toggle always starts from unchecked and
     * checks exactly that item. An aim outside the three leaves all of them unchecked.
     */
    fun dataToView() {
        // With no avatar bitmap, the image keeps whatever it showed before.
        ImageData.userAvatarFileBitmap?.let {
            findViewById<AppCompatImageView>(R.id.userAvatarImage).setImageBitmap(it)
        }
        // Shows today's count over three, e.g. "2/3".
        findViewById<MaterialTextView>(R.id.checkInNumber).text =
            "${CheckInRecord.getTodaySignInNumber()}/3"
        findViewById<CheckedTextView>(R.id.item1).reset()
        findViewById<CheckedTextView>(R.id.item2).reset()
        findViewById<CheckedTextView>(R.id.item3).reset()
        // If there is no user instance, the name, aim and body views are left as they were.
        UserBasisData.getInstance()?.let {
            when (it.user_weight_aims) {
                WeightAimsState.LOSE_WEIGHT ->
                    findViewById<CheckedTextView>(R.id.item1).toggle()
                WeightAimsState.MAINTAIN_WEIGHT ->
                    findViewById<CheckedTextView>(R.id.item2).toggle()
                WeightAimsState.GAIN_WEIGHT ->
                    findViewById<CheckedTextView>(R.id.item3).toggle()
                else -> {}
            }
            findViewById<MaterialTextView>(R.id.userNameView).text = it.user_name
            UserHistoryBodyData.getCurrentInstance()?.let {
                // The inner it is the current body record. The weight view is given the BMI view
                // itself along with the weight, which becomes 0 when the record or its weight is
                // null.
                findViewById<HomeUserBmiShowView>(R.id.homeUserBmiShowView).setBmi(it.BMI.toFloat())
                findViewById<HomeUserWeightShowView>(R.id.homeUserWeightShowView).setInfo(
                    findViewById(R.id.homeUserBmiShowView),
                    UserHistoryBodyData.getCurrentInstance()?.user_weight?.toFloat() ?: 0F
                )
            }
        }
    }

    /**
     * Must run after inflate, because the click target is looked up from the inflated layout.
     */
    private fun initOnClickListener() {
        findViewById<FrameLayout>(R.id.toSignInActivity).setOnClickListener {
            SignInShowActivity.startActivity(mContext as BaseActivity)
        }
    }

}
