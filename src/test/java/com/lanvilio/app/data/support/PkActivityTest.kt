package com.lanvilio.app.data.support

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanvilio.app.R
import com.lanvilio.app.activity.recordFragmentToActivity.AddFoodActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.DataDetailsActivity
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.util.CreateMultipleWheelViewUtil.RawFoodWeightSelectDialog
import com.lanvilio.app.view.WheelView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
class PkActivityTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The first row of the energy comparison: left number, right number. */
    private fun energy(pk: Activity): Pair<String, String> {
        val row = pk.findViewById<LinearLayoutCompat>(R.id.findTag).findViewWithTag<LinearLayoutCompat>("pkItem")
        return row.findViewWithTag<TextView>("leftViewNumber").text.toString() to
                row.findViewWithTag<TextView>("rightViewNumber").text.toString()
    }

    private fun wheelDialog(activity: BaseActivity): RawFoodWeightSelectDialog {
        idle()
        return activity.supportFragmentManager.findFragmentByTag("MultipleWheelView") as RawFoodWeightSelectDialog
    }

    @Test
    fun comparesTwoFoodsAndTheAmountPickerChangesTheComparison() {
        // 米饭 (116 kcal/100 g, unit 碗 = 150 g) against 馒头 (223 kcal/100 g)
        BaseActivity.setData("AddFoodActivity_title", "主食")
        val host = Robolectric.buildActivity(AddFoodActivity::class.java).setup().get()
        DataDetailsActivity.startActivity(host, FoodIngredientsData.getInstanceFromId(null, 1)!!)
        val details = next(host, DataDetailsActivity::class.java)
        details.findViewById<View>(R.id.navPk).performClick()
        val pkController = Robolectric.buildActivity(PkActivity::class.java, shadowOf(details).nextStartedActivity).setup()
        val pk = pkController.get()
        assertEquals("116" to "", energy(pk))

        pk.findViewById<View>(R.id.rightFoodImage).performClick()
        pkController.pause()
        val select = next(pk, AddFoodActivity::class.java)
        val list = select.findViewById<RecyclerView>(R.id.listView)
        val row = (0 until list.adapter!!.itemCount).first { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.foodName).text == "馒头" }
        list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.item).performClick()
        val d0 = wheelDialog(select).requireView()
        println("WHEELS " + listOf(R.id.wheelView_1, R.id.wheelView_2, R.id.wheelView_3).map { d0.findViewById<WheelView>(it).selectItemValue } + " " + d0.findViewById<WheelView>(R.id.wheelView_2).width)
        for ((w, pos) in listOf(R.id.wheelView_1 to 100, R.id.wheelView_2 to 0, R.id.wheelView_3 to 0)) { d0.findViewById<WheelView>(w).scrollListToPos(pos); idle() }
        println("WHEELS2 " + listOf(R.id.wheelView_1, R.id.wheelView_2, R.id.wheelView_3).map { d0.findViewById<WheelView>(it).selectItemValue })
        for ((w, pos) in listOf(R.id.wheelView_1 to 100, R.id.wheelView_2 to 0, R.id.wheelView_3 to 0)) { d0.findViewById<WheelView>(w).scrollListToPos(pos); idle() }
        println("WHEELS3 " + listOf(R.id.wheelView_1, R.id.wheelView_2, R.id.wheelView_3).map { d0.findViewById<WheelView>(it).selectItemValue })
        val rv = d0.findViewById<WheelView>(R.id.wheelView_1).findViewById<RecyclerView>(R.id.listView)
        for (i in 0 until rv.childCount) rv.getChildAt(i).let { println("CHILD ${rv.getChildAdapterPosition(it)} ${it.left}..${it.right} ${(it as? TextView)?.text ?: it.findViewById<TextView>(R.id.text).text}") }
        println("RV ${rv.left}..${rv.right}")
        d0.findViewById<View>(R.id.ok).performClick()
        assert(select.isFinishing)
        pkController.resume()
        assertEquals("馒头", pk.findViewById<TextView>(R.id.rightFoodName).text.toString())
        assertEquals("116" to "223", energy(pk))

        pk.findViewById<View>(R.id.leftFoodWeight).performClick()
        val dialog = wheelDialog(pk)
        dialog.requireView().findViewById<WheelView>(R.id.wheelView_3).scrollListToPos(1)
        idle()
        dialog.requireView().findViewById<WheelView>(R.id.wheelView_1).scrollListToPos(2)
        idle()
        dialog.requireView().findViewById<View>(R.id.ok).performClick()
        assertEquals("2.0碗", pk.findViewById<TextView>(R.id.leftFoodWeight).text.toString())
        assertEquals("348" to "223", energy(pk))
    }
}
