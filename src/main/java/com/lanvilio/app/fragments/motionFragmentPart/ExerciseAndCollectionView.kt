/*
 * A compound card view that inflates its own layout. It sends taps on three fixed children
 * (exercise record, see more, operation collection) to their screens or to a dialog. `dataToView`
 * fills two rows of three small motion cards: one from the recent practice records and one from
 * the collection. Each row shows a hint text when it is empty. The constructors only inflate the
 * layout and wire the fixed clicks, so the card rows stay blank until `dataToView` is called.
 * Every click path casts the stored context to `BaseActivity`, so the view expects to be inflated
 * by one.
 */
package com.lanvilio.app.fragments.motionFragmentPart

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat

import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.motionAction.MotionAction
import com.lanvilio.app.data.dataClass.motionAction.MotionActionCollection
import com.lanvilio.app.data.dataClass.motionAction.MotionActionRecording
import com.lanvilio.app.util.printlnDebug
import com.lanvilio.app.util.bulletFrame.MotionActionCollectionDialog

class ExerciseAndCollectionView : LinearLayoutCompat, View.OnClickListener {

    /**
     * Kept only for the click handlers, which cast it to `BaseActivity` when starting screens.
     */
    private lateinit var mContext: Context

    constructor(context: Context) : super(context) {
        initViewData(context)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initViewData(context)
    }

    constructor(
        context: Context,
        attributeSet: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attributeSet, defStyleAttr) {
        initViewData(context)
    }


    /**
     * All three constructors end here. Inflating with `this` as root adds the layout's children to
     * this view, which is why the `findViewById` calls in `setClick` and `dataToView` can find
     * them afterwards.
     */
    private fun initViewData(context: Context) {

        mContext = context
        inflate(context, R.layout.view_exercise_and_collection, this)
        setClick()
    }

    /**
     * Registers this view as the single listener for the three fixed children, so `onClick` must
     * tell them apart by id.
     */
    private fun setClick() {
        listOf(
            findViewById<AppCompatImageView>(R.id.exerciseRecord),
            findViewById<LinearLayoutCompat>(R.id.seeMore),
            findViewById<AppCompatImageView>(R.id.operationCollection),
        ).forEach {
            it.setOnClickListener(this)
        }
    }

    override fun onClick(v: View?) {
        // A null view, or any id other than these three, matches no branch and is ignored.
        when (v?.id) {
            findViewById<AppCompatImageView>(R.id.exerciseRecord).id -> {
                ExerciseRecordActivity.startActivity(mContext as BaseActivity)
            }
            findViewById<LinearLayoutCompat>(R.id.seeMore).id -> {
                SeeMoreActivity.startActivity(mContext as BaseActivity)
            }
            findViewById<AppCompatImageView>(R.id.operationCollection).id -> {
                MotionActionCollectionDialog.show(mContext as BaseActivity)
            }
        }
    }

    fun dataToView() {


        /**
         * recentPractice
         */
        val recentPracticeList = MotionActionRecording.head3.filterIsInstance<MotionAction>()

        printlnDebug("kk", recentPracticeList.size)

        // The hint appears only when no recent practice survived the filter.
        findViewById<AppCompatTextView>(R.id.hint_1).visibility =
            if (recentPracticeList.isEmpty()) {
                VISIBLE
            } else {
                GONE
            }

        // `getOrNull` hands null to any slot past the list's end. For example, with two items the
        // third card gets null, and its click listener still passes null to `MotionShowActivity`.
        findViewById<ShowMotionCardSmallView>(R.id.recentPractice_1).dataToView(
            recentPracticeList.getOrNull(0)
        )
        // Each call to `dataToView` replaces this listener with one that captures the list read in
        // that call.
        findViewById<ShowMotionCardSmallView>(R.id.recentPractice_1).setOnClickListener {
            MotionShowActivity.startActivity(
                mContext as BaseActivity,
                recentPracticeList.getOrNull(0)
            )
        }
        findViewById<ShowMotionCardSmallView>(R.id.recentPractice_2).dataToView(
            recentPracticeList.getOrNull(1)
        )
        findViewById<ShowMotionCardSmallView>(R.id.recentPractice_2).setOnClickListener {
            MotionShowActivity.startActivity(
                mContext as BaseActivity,
                recentPracticeList.getOrNull(1)
            )
        }
        findViewById<ShowMotionCardSmallView>(R.id.recentPractice_3).dataToView(
            recentPracticeList.getOrNull(2)
        )
        findViewById<ShowMotionCardSmallView>(R.id.recentPractice_3).setOnClickListener {
            MotionShowActivity.startActivity(
                mContext as BaseActivity,
                recentPracticeList.getOrNull(2)
            )
        }

        /**
         * collection
         */
        val collectionList = MotionActionCollection.head3

        findViewById<AppCompatTextView>(R.id.hint_2).visibility =
            if (collectionList.isEmpty()) {
                VISIBLE
            } else {
                GONE
            }

        // Same slot rule as the practice row: indexes 0 to 2, with null for any missing entry, but
        // taps open `MotionCollectionShowActivity`.
        findViewById<ShowMotionCardSmallView>(R.id.collection_1).dataToView(
            collectionList.getOrNull(0)
        )
        findViewById<ShowMotionCardSmallView>(R.id.collection_1).setOnClickListener {
            MotionCollectionShowActivity.startActivity(
                mContext as BaseActivity,
                collectionList.getOrNull(0)
            )
        }
        findViewById<ShowMotionCardSmallView>(R.id.collection_2).dataToView(collectionList.getOrNull(1))
        findViewById<ShowMotionCardSmallView>(R.id.collection_2).setOnClickListener {
            MotionCollectionShowActivity.startActivity(
                mContext as BaseActivity,
                collectionList.getOrNull(1)
            )
        }
        findViewById<ShowMotionCardSmallView>(R.id.collection_3).dataToView(collectionList.getOrNull(2))
        findViewById<ShowMotionCardSmallView>(R.id.collection_3).setOnClickListener {
            MotionCollectionShowActivity.startActivity(
                mContext as BaseActivity,
                collectionList.getOrNull(2)
            )
        }
    }
}
