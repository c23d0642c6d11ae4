/*
 * Shows a static business cooperation page; its only behaviour is the title bar's finish action.
 */
package com.lanvilio.app.activity.myFragmentToActivity

import android.content.Intent
import android.os.Bundle
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import kotlinx.android.synthetic.main.activity_business_cooperation.*

/**
 * 商务合作
 */
class BusinessCooperationActivity : BaseActivity(){

    companion object{
        fun startActivity(activity: BaseActivity){
            activity.startActivity(Intent(activity,BusinessCooperationActivity::class.java))
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_cooperation)

        // The title view gets this activity as its click listener for finishing.
        titleView.setFinishClickListener(this)
    }
}
