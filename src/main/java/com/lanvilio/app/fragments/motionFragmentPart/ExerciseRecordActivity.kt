/*
 * Shows the exercise record screen, which is started through its companion helper and only sets
 * its layout.
 */
package com.lanvilio.app.fragments.motionFragmentPart

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity

class ExerciseRecordActivity : AppCompatActivity() {

    companion object {
        /**
         * Launches this screen from the given activity with a plain intent that carries no extras.
         */
        fun startActivity(activity: BaseActivity) {
            activity.startActivity(
                Intent(activity, ExerciseRecordActivity::class.java)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exercise_record)
    }
}
