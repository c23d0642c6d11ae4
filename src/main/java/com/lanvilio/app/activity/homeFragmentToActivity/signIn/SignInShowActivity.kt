/*
 * Summarises the three check-in categories (day sign-in, motion and food) on one screen and links
 * each to SignInActivity. dataToView runs in onResume, so coming back from a check-in screen
 * redraws the done images and the consecutive-day counts from CheckInRecord.
 */
package com.lanvilio.app.activity.homeFragmentToActivity.signIn

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.CheckInRecord
import com.lanvilio.app.data.enumClass.CheckClass
import com.lanvilio.app.view.TitleView

class SignInShowActivity : BaseActivity() {

	companion object {
		fun startActivity(activity: BaseActivity) {
			activity.startActivity(
				Intent(activity, SignInShowActivity::class.java)
			)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_sign_in_show)
		findViewById<TitleView>(R.id.titleView).setFinishClickListener(this)
	}

	/**
	 * Refreshing here rather than in onCreate picks up check-ins made in SignInActivity when the
	 * user comes back.
	 */
	override fun onResume() {
		super.onResume()
		dataToView()
	}

	private fun dataToView() {
		// Each image is switched only to the done drawable; nothing here sets it back.
		if (CheckInRecord.isTodaySignIn(null, CheckClass.DAY)) {
			findViewById<AppCompatImageView>(R.id.signInImage).setImageResource(R.drawable.image_sign_in_ok)
		}
		if (CheckInRecord.isTodaySignIn(null, CheckClass.MOTION)) {
			findViewById<AppCompatImageView>(R.id.motionSignInImage).setImageResource(R.drawable.image_sign_in_ok)
		}
		if (CheckInRecord.isTodaySignIn(null, CheckClass.FOOD)) {
			findViewById<AppCompatImageView>(R.id.dietSignInImage).setImageResource(R.drawable.image_sign_in_ok)
		}
		// Consecutive-day streaks, for example "已经连续签到3天" for a three-day day sign-in streak.
		findViewById<MaterialTextView>(R.id.signInText).text =
			"已经连续签到" + CheckInRecord.continuitySignInNumber(null, CheckClass.DAY) + "天"
		findViewById<MaterialTextView>(R.id.motionSignInText).text =
			"已经连续打卡" + CheckInRecord.continuitySignInNumber(null, CheckClass.MOTION) + "天"
		findViewById<MaterialTextView>(R.id.dietSignInText).text =
			"已经连续打卡" + CheckInRecord.continuitySignInNumber(null, CheckClass.FOOD)  + "天"
	}


	/**
	 * Each frame opens SignInActivity with its own category, which startActivity stores before
	 * launching. Taps on unmatched views do nothing.
	 */
	override fun onClick(v: View?) {
		val v_id = v?.id
		if (v_id == findViewById<FrameLayout>(R.id.toSignInActivity).id) {
			SignInActivity.startActivity(this, CheckClass.DAY)
		} else if (v_id == findViewById<FrameLayout>(R.id.toMotionSignInActivity).id) {
			SignInActivity.startActivity(this, CheckClass.MOTION)
		} else if (v_id == findViewById<FrameLayout>(R.id.toDietSignInActivity).id) {
			SignInActivity.startActivity(this, CheckClass.FOOD)
		}
	}

}
