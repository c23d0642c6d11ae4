/*
 * Fills a full-size card from either a single motion action or a motion action collection, using
 * the same dispatch on runtime type as the small card. Any other value sets the card GONE, so it
 * takes no space in the layout. The two-argument form also shows a number overlay on top of the
 * bound card.
 */
package com.lanvilio.app.fragments.motionFragmentPart

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.data.dataClass.motionAction.MotionAction
import com.lanvilio.app.data.dataClass.motionAction.MotionActionCollection

class ShowMotionCardView : LinearLayoutCompat {
    private var mContext: Context? = null

    constructor(context: Context) : super(context) {
        initViewData(context)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initViewData(context)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(
        context,
        attributeSet,
        defStyle
    ) {
        initViewData(context)
    }

    private fun initViewData(context: Context) {
        mContext = context
        inflate(context, R.layout.view_show_motion_card, this)
    }

    /**
     * Only the image, action name and muscle-group text change; the collection name view is left
     * untouched.
     */
    private fun dataToView(ma: MotionAction) {
        findViewById<AppCompatImageView>(R.id.motionImage)
            .setImageBitmap(ImageData.getAppImageBitmap(ma.showImage))
        findViewById<MaterialTextView>(R.id.motionName).text = ma.actionName
        // A value with two spaces, such as "A B C", becomes "•A•B•C"; two spaces in a row give an
        // empty segment between bullets.
        findViewById<MaterialTextView>(R.id.motionMuscleGroup).text =
            "•" + ma.exerciseMuscleGroup.replace(' ', '•')
    }

    private fun dataToView(mac: MotionActionCollection) {
        findViewById<MaterialTextView>(R.id.motionActionCollectionName).text = mac.collectionName
        // 获取第一个图像
        mac.motionAction.getOrNull(0)?.let {
            // Skipped for a collection with no actions, so the image view keeps its previous
            // bitmap.
            findViewById<AppCompatImageView>(R.id.motionImage)
                .setImageBitmap(ImageData.getAppImageBitmap(it.showImage))
        }
    }

    fun dataToView(any: Any?) {
        // Reset to VISIBLE first, because an earlier call with unknown data may have left a reused
        // card GONE.
        visibility = VISIBLE
        if (any is MotionAction) {
            dataToView(any)
        } else if (any is MotionActionCollection) {
            dataToView(any)
        } else visibility = GONE
        // Every single-argument call hides the overlay, so a reused card loses any count left by
        // an earlier two-argument call.
        findViewById<FrameLayout>(R.id.visibilityView).visibility = INVISIBLE
    }

    /**
     * The overlay is shown only after the one-argument call has hidden it, so the count stays
     * visible.
     */
    fun dataToView(any: Any?, number: Int) {
        dataToView(any)
        findViewById<FrameLayout>(R.id.visibilityView).visibility = VISIBLE
        findViewById<MaterialTextView>(R.id.textView).text = number.toString()
    }
}
