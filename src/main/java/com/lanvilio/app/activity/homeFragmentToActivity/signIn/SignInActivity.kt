/*
 * Shows one check-in category's statistics and lets the user check in for today. startActivity
 * stores the category in the companion before launching. dataToView reads today's status, the
 * streak and the total from CheckInRecord into the views. Tapping the image records a check-in
 * unless one already exists for today. Day sign-in and the motion and food check-ins share this
 * screen and differ only in wording.
 */
package com.lanvilio.app.activity.homeFragmentToActivity.signIn

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.CheckInRecord
import com.lanvilio.app.data.enumClass.CheckClass
import com.lanvilio.app.util.toast
import com.lanvilio.app.view.TitleView

class SignInActivity : BaseActivity() {

	companion object {

		/**
		 * Kept in the companion rather than the Intent, so it holds the last value passed to
		 * startActivity. It falls back to DAY if the process starts fresh.
		 */
		private var signInClazz: CheckClass = CheckClass.DAY

		fun startActivity(activity: BaseActivity, signInClazz: CheckClass) {
			SignInActivity.signInClazz = signInClazz
			activity.startActivity(Intent(activity, SignInActivity::class.java))
		}

	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_sign_in)
		findViewById<TitleView>(R.id.titleView).setFinishClickListener(this)
		findViewById<TitleView>(R.id.titleView).setRightViewClickListener() {

		}
		dataToView()
	}

	private fun dataToView() {
		// Read once and used for both the bottom text and the image, so the two stay consistent.
		val isTodaySignIn = CheckInRecord.isTodaySignIn(null, signInClazz)
		findViewById<MaterialTextView>(R.id.continuitySignInNumber).text =
			CheckInRecord.continuitySignInNumber(null, signInClazz).toString()
		findViewById<MaterialTextView>(R.id.rightText).text =
			when (signInClazz) {
				CheckClass.DAY -> "一共签到"
				CheckClass.MOTION -> "一共打卡"
				CheckClass.FOOD -> "一共打卡"
			}
		findViewById<MaterialTextView>(R.id.bottomText).text =
			when (signInClazz) {
				CheckClass.DAY -> if (isTodaySignIn) "今日已签到" else "今日未签到"
				CheckClass.MOTION -> if (isTodaySignIn) "今日已打卡" else "今日未打卡"
				CheckClass.FOOD -> if (isTodaySignIn) "今日已打卡" else "今日未打卡"
			}
		findViewById<MaterialTextView>(R.id.signInNumber).text =
			CheckInRecord.getSignInNumber(null, signInClazz).toString()
		// The image is only ever switched to the done drawable here.
		if (isTodaySignIn) {
			findViewById<AppCompatImageView>(R.id.signInImage).setImageResource(R.drawable.image_sign_in_ok)
		}
	}


	override fun onClick(v: View?) {
		// Matches the tapped view by id against the check-in image; other views are ignored.
		if (v?.id == findViewById<AppCompatImageView>(R.id.signInImage).id) {
			if (CheckInRecord.isTodaySignIn(null, signInClazz)) {
				toast(
					when (signInClazz) {
						CheckClass.DAY -> "已经签过到了"
						CheckClass.MOTION -> "已经打过卡"
						CheckClass.FOOD -> "已经打过卡"
					}
				)
			} else {
				// The text and image change before the record is saved, so the screen shows the
				// check-in at once.
				findViewById<MaterialTextView>(R.id.bottomText).text = when (signInClazz) {
					CheckClass.DAY -> "今日已签到"
					CheckClass.MOTION -> "今日已打卡"
					CheckClass.FOOD -> "今日已打卡"
				}
				findViewById<AppCompatImageView>(R.id.signInImage).setImageResource(R.drawable.image_sign_in_ok)
				// 服务器确认后重新读出签到次数
				CheckInRecord.signIn(null, signInClazz) { dataToView() }
			}
		}


	}


}
