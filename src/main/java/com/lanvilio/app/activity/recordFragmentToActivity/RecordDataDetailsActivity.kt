/*
 * Shows a screen that holds one recordDataDetailsView on its own layout, and the title bar finish
 * button closes it.
 */
package com.lanvilio.app.activity.recordFragmentToActivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import kotlinx.android.synthetic.main.activity_record_data_details.*

class RecordDataDetailsActivity : BaseActivity() {

    companion object {
        fun startActivity(activity: Activity) {
            activity.startActivity(Intent(activity, RecordDataDetailsActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_record_data_details)
        titleView!!.setFinishClickListener(this)

        // This must come after setContentView, because the view reference comes from that layout.
        // It is called with this activity, null and 1.0.
        recordDataDetailsView.initView(this, null, 1.0)
    }
}
