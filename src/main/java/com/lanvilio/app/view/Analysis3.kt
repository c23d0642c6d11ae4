/*
 * Totals the protein, fat and carbohydrate amounts of the eat records for
 * RecordFragment.recordCalendar and turns them into shares of their sum. Each share is shown as a
 * percentage and is also drawn on the Line3 bar.
 */
package com.lanvilio.app.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.LinearLayoutCompat

import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.data.dataClass.UserEatFoodRecord
import com.lanvilio.app.fragments.RecordFragment
import com.lanvilio.app.util.roundToString

class Analysis3(context: Context, attributeSet: AttributeSet) : LinearLayoutCompat(context, attributeSet) {


    init {

        inflate(context, R.layout.view_analysis3, this)
    }

    fun initViewData() {

        val allInstanceFromDate = UserEatFoodRecord.getAllInstanceFromDate(null, RecordFragment.recordCalendar)


//蛋白，脂肪，碳水分别占比多少，需求是以摄取总量的为百分之百


        allInstanceFromDate.sumOf {
            it.elementCount("蛋白质")
        }.also {
            progress1 = it.toFloat()
        }
//计算摄取的蛋白质，脂肪，碳水的总量
        allInstanceFromDate.sumOf {
            it.elementCount("脂肪")
        }.also {
            progress2 = it.toFloat()
        }

        allInstanceFromDate.sumOf {
            it.elementCount("碳水化合物")
        }.also {
            progress3 = it.toFloat()
        }

        // Must run before the texts are set, because until here the fields hold raw totals. For
        // example, totals of 30, 20 and 50 become 0.3, 0.2 and 0.5, which show as 30, 20 and 50
        // percent.
        formatProgress()

        //计算百分比

        findViewById<MaterialTextView>(R.id.progress1View).text = roundToString(progress1*100,1)+"%"
        findViewById<MaterialTextView>(R.id.progress2View).text = roundToString(progress2*100,1)+"%"
        findViewById<MaterialTextView>(R.id.progress3View).text = roundToString(progress3*100,1)+"%"

        findViewById<Line3>(R.id.line3).setProgress(progress1, progress2, progress3)
    }

    private var progress1 = 0f
    private var progress2 = 0f
    private var progress3 = 0f

    private fun formatProgress() {

        val all = progress1 + progress2 + progress3

        // With no intake at all, each share is set to one third, so the three shares still add up
        // to 1 and no division by zero happens.
        if (all == 0f) {

            progress1 = 1 / 3f
            progress2 = 1 / 3f
            progress3 = 1 / 3f
        } else {

            progress1 = progress1 / all
            progress2 = progress2 / all
            progress3 = progress3 / all
        }
    }
}
