package com.lanvilio.app.dialogFragment

import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.children
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.view.WheelView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)


class ProbeJ13Test {
    @Test
    fun probe() {
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        val text = MaterialTextView(activity)
        text.text = "未设置"
        SetBodyWeightFragment.show(activity, text)
        shadowOf(Looper.getMainLooper()).idle()
        val v = (activity.supportFragmentManager.findFragmentByTag("SetBodyWeightFragment") as DialogFragment).requireView()
        for (id in listOf(R.id.wheelView_1, R.id.wheelView_2)) {
            val w = v.findViewById<WheelView>(id)
            val rv = w.findViewById<RecyclerView>(R.id.listView)
            println("PROBE wheel ${w.width} rv ${rv.left}..${rv.right} sel=${w.selectItemValue}")
            rv.children.forEach { println("PROBE  child ${it.left}..${it.right} '${it.findViewById<MaterialTextView>(R.id.text).text}'") }
        }
    }
}
