package com.lanvilio.app.fragments

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvilio.app.R
import com.lanvilio.app.TestSupport
import com.lanvilio.app.activity.MainActivity
import com.lanvilio.app.activity.recordFragmentToActivity.AddFoodActivity
import com.lanvilio.app.util.CreateMultipleWheelViewUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class RecordFragmentTest {
    @Test
    fun explore() {
        val server = TestSupport.startServer()
        TestSupport.signIn(server)
        RuntimeEnvironment.getApplication().getSharedPreferences("用户是否同意隐私协议", Context.MODE_PRIVATE)
            .edit().putBoolean("同意", true).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.findViewById<View>(R.id.navRecord).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("DAY=" + main.findViewById<TextView>(R.id.day).text + " ingested=" + main.findViewById<TextView>(R.id.ingested).text)
        main.findViewById<View>(R.id.previousDay).performClick()
        println("DAY=" + main.findViewById<TextView>(R.id.day).text)
        main.findViewById<View>(R.id.nextDay).performClick()
        val addViews = mutableListOf<View>()
        main.findViewById<View>(R.id.addFood).performClick()
        val intent = shadowOf(main).nextStartedActivity
        val add = Robolectric.buildActivity(AddFoodActivity::class.java, intent).setup().get()
        val list = add.findViewById<RecyclerView>(R.id.listView)
        println("rows=" + list.adapter!!.itemCount + " children=" + list.childCount)
        list.getChildAt(0).findViewById<View>(R.id.item).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = add.supportFragmentManager.findFragmentByTag("MultipleWheelView") as CreateMultipleWheelViewUtil.RawFoodWeightSelectDialog
        fun dump(v: View, d: String) { println("TREE$d ${v.javaClass.simpleName} ${if (v.id > 0) v.resources.getResourceEntryName(v.id) else ""}"); if (v is android.view.ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$d-") }
        for (w in listOf(R.id.wheelView_1, R.id.wheelView_2, R.id.wheelView_3)) {
            val rv = dialog.requireView().findViewById<View>(w).findViewById<RecyclerView>(R.id.listView)
            println("WHEEL ${rv.left} ${rv.right} sel=" + dialog.requireView().findViewById<com.lanvilio.app.view.WheelView>(w).selectItemValue)
            for (i in 0 until rv.childCount) { val c = rv.getChildAt(i); println("WHEEL  ${c.left}..${c.right} '${c.findViewById<TextView>(R.id.text).text}'") }
        }
        println("show=" + dialog.requireView().findViewById<TextView>(R.id.showText).text)
        dialog.requireView().findViewById<View>(R.id.ok).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("finishing=" + add.isFinishing)
        controller.pause().stop().restart().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        val mealList = main.findViewById<RecyclerView>(R.id.listView)
        println("meal rows=" + mealList.adapter!!.itemCount)
        server.stop()
    }
}
