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
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)

@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ProbeJ13Test {
    @Test
    fun probe() {
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        for ((t, tag, show) in listOf<Triple<String, String, (BaseActivity, MaterialTextView) -> Unit>>(
            Triple("未设置", "SetBodyWeightFragment", { a, b -> SetBodyWeightFragment.show(a, b) }),
            Triple("172.5", "SetHeightFragment", { a, b -> SetHeightFragment.show(a, b) }),
            Triple("增重/增肌", "SetWeightAimsFragment", { a, b -> SetWeightAimsFragment.show(a, b) }),
            Triple("保持体重", "SetWeightAimsFragment", { a, b -> SetWeightAimsFragment.show(a, b) }),
            Triple("2000-01-31", "SetDateOfBirthFragment", { a, b -> SetDateOfBirthFragment.show(a, b) }))) {
        val text = MaterialTextView(activity)
        text.text = t
        show(activity, text)
        shadowOf(Looper.getMainLooper()).idle()
        val f = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment)
        val v = f.requireView()
        for (id in listOf(R.id.wheelView_1, R.id.wheelView_2, R.id.wheelView_3)) {
            val w = v.findViewById<WheelView>(id) ?: continue
            val rv = w.findViewById<RecyclerView>(R.id.listView)
            println("PROBE $t wheel ${w.width} sel=${w.selectItemValue}  " + rv.children.joinToString { "${it.left}..${it.right} '${it.findViewById<MaterialTextView>(R.id.text).text.trim()}'" })
        }
        f.dismiss(); shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
