/*
 * Shows and edits the user's weight goal, goal weights and carbohydrate/protein/fat split.
 * onCreate fills the text views from the UserBasisData singleton and the current
 * UserHistoryBodyData record, and a text watcher on the goal text switches which group of weight
 * rows is visible. onClick hands each dialog fragment the text view it belongs to. The ok button
 * parses those texts back into the data objects, rescales the three ratios, marks the record
 * changed, saves it and sends it through RequestsUtil. The text views are the only state between
 * display and save, so their formats (plain numbers, "NN%") must stay parseable.
 */
package com.lanvilio.app.activity.myFragmentToActivity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.activity.loginActivity.PasswordLoginActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.UserHistoryBodyData
import com.lanvilio.app.data.enumClass.DataState
import com.lanvilio.app.data.enumClass.WeightAimsState
import com.lanvilio.app.dialogFragment.NutritionAimsFragment
import com.lanvilio.app.dialogFragment.SetBodyWeightFragment
import com.lanvilio.app.dialogFragment.SetWeekWeightFragment
import com.lanvilio.app.dialogFragment.SetWeightAimsFragment
import com.lanvilio.app.net.RequestsUtil
import com.lanvilio.app.util.roundToString
import com.lanvilio.app.view.TitleView
import java.util.Date

class AimsActivity : BaseActivity() {
    companion object {
        /**
         * Starts the screen with no extras, because every value shown comes from the UserBasisData
         * and UserHistoryBodyData instances.
         */
        fun startActivity(activity: BaseActivity) {
            activity.startActivity(Intent(activity, AimsActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aims)
        findViewById<TitleView>(R.id.titleView).setFinishClickListener(this)
        // The watcher is registered before the goal text is set below, so that first assignment
        // also runs it and sets the starting visibility. A text matching none of the three hint
        // names leaves both groups as the layout defines them.
        findViewById<MaterialTextView>(R.id.weightAimsText).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Switch between the gain/lose weight inputs and the maintain weight inputs
                when (s?.toString()) {
                    WeightAimsState.GAIN_WEIGHT.hintName, WeightAimsState.LOSE_WEIGHT.hintName -> {
                        findViewById<LinearLayoutCompat>(R.id.selectBodyWeightView2).visibility =
                            View.GONE
                        findViewById<LinearLayoutCompat>(R.id.selectBodyWeightView).visibility =
                            View.VISIBLE
                    }

                    WeightAimsState.MAINTAIN_WEIGHT.hintName -> {
                        findViewById<LinearLayoutCompat>(R.id.selectBodyWeightView2).visibility =
                            View.VISIBLE
                        findViewById<LinearLayoutCompat>(R.id.selectBodyWeightView).visibility =
                            View.GONE
                    }
                }
            }
        })

        // A missing UserBasisData throws. A missing body record is handled differently, by sending
        // the user back to the login screen.
        val userBasisData =
            UserBasisData.getInstance() ?: throw Exception("userBasisData为null")
        // The return leaves onCreate right after finish(), so none of the text views below are
        // filled.
        val userHistoryBodyData = UserHistoryBodyData.getCurrentInstance(null) ?: let {
            PasswordLoginActivity.startActivity(this)
            finish()
            return
        }
        findViewById<MaterialTextView>(R.id.weightAimsText).text =
            userBasisData.user_weight_aims.hintName
        findViewById<MaterialTextView>(R.id.startWeightText).text =
            "${userBasisData.user_start_weight.roundToString(2)}"
        findViewById<MaterialTextView>(R.id.aimsWeightText).text =
            "${userBasisData.user_end_weight.roundToString(2)}"
        findViewById<MaterialTextView>(R.id.weekWeightText).text =
            "${userBasisData.user_week_weight.roundToString(2)}"
        // Ratios are stored as fractions and shown multiplied by 100 with a % suffix. The ok
        // branch undoes this with trimEnd('%') and a division by 100.
        findViewById<MaterialTextView>(R.id.carbohydrateText).text =
            "${(userBasisData.user_carbohydrate_aims * 100).roundToString(2)}%"
        findViewById<MaterialTextView>(R.id.proteinText).text =
            "${(userBasisData.user_protein_aims * 100).roundToString(2)}%"
        findViewById<MaterialTextView>(R.id.fatText).text =
            "${(userBasisData.user_fat_aims * 100).roundToString(2)}%"
        findViewById<MaterialTextView>(R.id.currentWeightText).text =
            "${userHistoryBodyData.user_weight.roundToString(2)}"
        // The end weight appears in both groups, but only the copy belonging to the goal selected
        // at save time is read back.
        findViewById<MaterialTextView>(R.id.aimsWeightText2).text =
            "${userBasisData.user_end_weight.roundToString(2)}"
    }

    /**
     * Each branch looks up its view to get the id to compare against, so every id used here must
     * exist in activity_aims.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            findViewById<LinearLayoutCompat>(R.id.weightAims).id -> {
                SetWeightAimsFragment.show(this, findViewById(R.id.weightAimsText))
            }

            findViewById<LinearLayoutCompat>(R.id.startWeight).id -> {
                SetBodyWeightFragment.show(this, findViewById(R.id.startWeightText))
            }

            findViewById<LinearLayoutCompat>(R.id.aimsWeight).id -> {
                SetBodyWeightFragment.show(this, findViewById(R.id.aimsWeightText))
            }

            findViewById<LinearLayoutCompat>(R.id.weekWeight).id -> {
                SetWeekWeightFragment.show(this, findViewById(R.id.weekWeightText))
            }

            findViewById<LinearLayoutCompat>(R.id.currentWeight).id -> {
                SetBodyWeightFragment.show(this, findViewById(R.id.currentWeightText))
            }

            findViewById<LinearLayoutCompat>(R.id.aimsWeight2).id -> {
                SetBodyWeightFragment.show(this, findViewById(R.id.aimsWeightText2))
            }

            // Reset only rewrites the three texts to defaults that sum to 100%. Nothing is stored
            // until ok is pressed.
            findViewById<MaterialTextView>(R.id.reset).id -> {
                findViewById<MaterialTextView>(R.id.carbohydrateText).text = "60%"
                findViewById<MaterialTextView>(R.id.proteinText).text = "15%"
                findViewById<MaterialTextView>(R.id.fatText).text = "25%"
            }

            findViewById<LinearLayoutCompat>(R.id.carbohydrate).id -> {
                NutritionAimsFragment.show(this, findViewById(R.id.carbohydrateText), "")
            }

            findViewById<LinearLayoutCompat>(R.id.protein).id -> {
                NutritionAimsFragment.show(this, findViewById(R.id.proteinText), "")
            }

            findViewById<LinearLayoutCompat>(R.id.fat).id -> {
                NutritionAimsFragment.show(this, findViewById(R.id.fatText), "")
            }

            findViewById<MaterialTextView>(R.id.ok).id -> {
                // Without a UserBasisData instance nothing is saved, but the screen still closes
                // at the end of this branch.
                UserBasisData.getInstance()?.let { userBasisData ->
                    userBasisData.user_weight_aims = WeightAimsState.fromHintName(findViewById<MaterialTextView>(R.id.weightAimsText).text.toString())
                    when (userBasisData.user_weight_aims) {
                        WeightAimsState.GAIN_WEIGHT, WeightAimsState.LOSE_WEIGHT -> {
                            userBasisData.user_start_weight =
                                findViewById<MaterialTextView>(R.id.startWeightText).text.toString()
                                    .toDouble()
                            userBasisData.user_end_weight =
                                findViewById<MaterialTextView>(R.id.aimsWeightText).text.toString()
                                    .toDouble()
                            userBasisData.user_week_weight =
                                findViewById<MaterialTextView>(R.id.weekWeightText).text.toString()
                                    .toDouble()
                        }

                        WeightAimsState.MAINTAIN_WEIGHT -> {
                            // The maintain goal saves the current weight into the body record and
                            // inserts it, and saves the second end weight. Start and weekly
                            // weights keep their old values. Without a current body record,
                            // neither weight is written.
                            UserHistoryBodyData.getCurrentInstance(null)?.let { userHistoryBodyData ->
                                userHistoryBodyData.user_weight =
                                    findViewById<MaterialTextView>(R.id.currentWeightText).text.toString()
                                        .toDouble()
                                userBasisData.user_end_weight =
                                    findViewById<MaterialTextView>(R.id.aimsWeightText2).text.toString()
                                        .toDouble()
                                userHistoryBodyData.insert(null)
                            }
                        }
                    }
                    userBasisData.user_carbohydrate_aims =
                        findViewById<MaterialTextView>(R.id.carbohydrateText).text.toString()
                            .trimEnd('%').toDouble() / 100
                    userBasisData.user_protein_aims =
                        findViewById<MaterialTextView>(R.id.proteinText).text.toString()
                            .trimEnd('%').toDouble() / 100
                    userBasisData.user_fat_aims =
                        findViewById<MaterialTextView>(R.id.fatText).text.toString()
                            .trimEnd('%').toDouble() / 100

                    // r is the sum of the three parsed fractions, used as the divisor when
                    // rescaling them.
                    val r =
                        (userBasisData.user_carbohydrate_aims + userBasisData.user_protein_aims + userBasisData.user_fat_aims)
                    // Ratios sum to nearly zero: restore the defaults and save again
                    if (r < 0.1) {
                        onClick(findViewById<MaterialTextView>(R.id.reset))
                        onClick(findViewById<MaterialTextView>(R.id.ok))
                        return
                    }
                    // Normalize the three ratios so that they add up to 1
                    userBasisData.user_carbohydrate_aims =
                        (userBasisData.user_carbohydrate_aims / r).roundToString(2).toDouble()
                    userBasisData.user_protein_aims =
                        (userBasisData.user_protein_aims / r).roundToString(2).toDouble()
                    userBasisData.user_fat_aims =
                        1 - userBasisData.user_carbohydrate_aims - userBasisData.user_protein_aims

                    // The change date and CHANGE_NO_SYNC state are set before update() and the
                    // upload, so both the local save and the request carry the changed-not-synced
                    // marking.
                    userBasisData.change_date = Date()
                    userBasisData.data_state = DataState.CHANGE_NO_SYNC
                    userBasisData.update()
                    RequestsUtil.setDataOnUserBasisData(userBasisData)
                }
                // Closes the screen whether or not anything was saved.
                finish()
            }
        }
    }
}
