/*
 * Lets the user choose which motion actions belong to a named collection and saves that choice.
 * The companion holds the name set by startActivity, and onCreate uses it to find the matching
 * collection and fill both a snapshot and a live selection list. A two-column grid shares dataList
 * with its adapter. Tag changes in the tag view rebuild dataList, and taps toggle items in
 * selectDataList. The back key, the close icon and the right title action then decide whether
 * saveList runs; initMac must run before initView because the tag filter reads the snapshot it
 * fills.
 */
package com.lanvilio.app.fragments.motionFragmentPart

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.activity.loginActivity.PhoneNumberLoginActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.motionAction.MotionAction
import com.lanvilio.app.data.dataClass.motionAction.MotionActionCollection
import com.lanvilio.app.util.bulletFrame.AddMotionToCollectionInfoDialog
import com.lanvilio.app.view.TitleView

import java.util.ArrayList
import java.util.Date

class AddMotionCollectionActivity : BaseActivity() {

    companion object {
        /**
         * Set by startActivity before launch and read in onCreate; opening this screen any other
         * way leaves it uninitialized and the screen closes.
         */
        private lateinit var collectionName: String
        /** False when the system restores this screen in a new process, where startActivity never ran. */
        private fun isSet() = ::collectionName.isInitialized

        /**
         * The name lives in one static field, so a second launch before this screen reads it
         * replaces it.
         */
        fun startActivity(activity: BaseActivity, collectionName: String) {
            this.collectionName = collectionName
            activity.startActivity(
                Intent(
                    activity,
                    AddMotionCollectionActivity::class.java
                )
            )
        }
    }

    /**
     * Assigned in initMac and again in dataToView; saveList uses whichever object is current.
     */
    private lateinit var mac: MotionActionCollection
    private val dataList: MutableList<MotionAction> = mutableListOf()
    /**
     * Snapshot of the selection at open time; back() compares against it, and dataList always
     * starts with these items.
     */
    private val selectDataListControl: MutableList<MotionAction> = mutableListOf()
    /**
     * Live selection in tap order; an item's index here plus one is the number shown on its card.
     */
    private val selectDataList: MutableList<MotionAction> = mutableListOf()
    /**
     * The adapter holds the same dataList instance, so clearing and refilling dataList is what the
     * grid shows after a notify.
     */
    private val dataListAdapter: Adapter = Adapter(dataList)
    private val layoutManager: GridLayoutManager by lazy {
        GridLayoutManager(
            this,
            2
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_motion_collection)
        // Restored after the process was killed: the name is gone, so the screen closes.
        if (!isSet()) { finish(); return }

        initMac()

        findViewById<TitleView>(R.id.titleView).findViewById<AppCompatImageView>(R.id.cancel)
            .setImageResource(R.drawable.image_close_ffffff)
        findViewById<RecyclerView>(R.id.listView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.listView).adapter = dataListAdapter

        initView()

        dataToView()

        findViewById<TitleView>(R.id.titleView).findViewById<AppCompatImageView>(R.id.cancel)
            .setOnClickListener {
                back()
            }
        findViewById<TitleView>(R.id.titleView).setRightViewClickListener {
            // The right action saves without the confirm dialog, even when nothing changed.
            saveList()
            finish()
        }
    }

    private fun initMac() {
        // The first collection with a matching name wins; later duplicates are ignored.
        for (mac in MotionActionCollection.getAllInstance()) {
            if (mac.collectionName == collectionName) {
                this.mac = mac
                selectDataList.addAll(mac.motionAction)
                selectDataListControl.addAll(selectDataList)
                return
            }
        }
        // With no match, a placeholder is built with -1 for its first two arguments; dataToView
        // later replaces it with one carrying the user id.
        mac = MotionActionCollection(
            -1,
            -1,
            Date(),
            Date(),
            false,
            collectionName,
            "",
            ""
        )
    }

    private fun back() {
        // List equality is element-wise and ordered, so deselecting and reselecting items in
        // another order counts as a change and opens the dialog.
        if (selectDataList == selectDataListControl) {
            finish()
        } else {
            // The lambda receives the dialog, so it can dismiss it before the screen closes.
            AddMotionToCollectionInfoDialog.show(this) {
                saveList()
                it.dismiss()
                finish()
            }
        }
    }

    /**
     * Back goes through back() so edits trigger the save prompt and reports as consumed; other
     * keys (volume...) get their usual handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                back()
            }
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    private fun saveList() {
        val userBasisData = UserBasisData.getInstance()
        // Without a logged-in user nothing is written; login opens, this screen closes and the
        // selection is lost.
        if (userBasisData == null) {
            PhoneNumberLoginActivity.startActivity(this)
            finish()
            return
        }
        // A serverId below 1 means the collection is not stored yet, so it is inserted before the
        // actions are linked.
        if (mac.serverId < 1) { //新建
            mac.insert()
        }
        //更新选中
        for (ma in selectDataList) {
            ma.userId = userBasisData.user_id
            // serverId is read after insert, so each selected action takes whatever id insert left
            // on mac.
            ma.collectionId = mac.serverId
        }
        mac.change(selectDataList)
    }

    private fun initView() {
        // Shadows the field: it holds the names of the initially selected actions, not the live
        // selection, and keeps those actions out of the candidate pool.
        val selectDataList = ArrayList<String>(10)
        for (item in selectDataListControl) {
            selectDataList.add(item.actionName)
        }
        findViewById<SelectMotionTagView>(R.id.selectMotionTagView).setOnChange {
            dataList.clear()
            dataList.addAll(selectDataListControl)

            // Candidates are actions with collectionId 0 not named in the snapshot, kept only if
            // any chosen tag occurs in their exercisePart or aims.
            val d = MotionAction.getAllInstance(null).filter {
                it.collectionId == 0 && !selectDataList.contains(it.actionName)
            }.filter { motionAction ->
                it.any { tag ->
                    motionAction.exercisePart.contains(tag) || motionAction.aims.contains(tag)
                }
            }
            dataList.addAll(d)
            // If nothing matched, every unassigned action is shown after the snapshot items. For
            // example, with 2 snapshot items and an empty tag set, any() is false for every
            // action, the size stays 2, and all unassigned actions are added.
            if (dataList.size == selectDataListControl.size) {
                dataList.addAll(MotionAction.getAllInstance(null).filter { motionAction ->
                    motionAction.collectionId == 0 && !selectDataList.contains(motionAction.actionName)
                })
            }
            dataListAdapter.notifyDataSetChanged()
        }
    }

    private fun dataToView() {
        // If func holds the setOnChange callback, an empty set takes the fallback branch and fills
        // the grid before any tag is picked.
        findViewById<SelectMotionTagView>(R.id.selectMotionTagView).func?.invoke(
            linkedSetOf()
        )
        // Second lookup by name; for an existing collection only the title changes, and the
        // selection from initMac stays.
        for (it in MotionActionCollection.getAllInstance()) {
            if (it.collectionName == collectionName) {
                mac = it
                findViewById<TitleView>(R.id.titleView).findViewById<MaterialTextView>(R.id.title).text =
                    "修改合集"
                return
            }
        }
        val userBasisData = UserBasisData.getInstance()
        if (userBasisData == null) {
            PhoneNumberLoginActivity.startActivity(this)
            finish()
            return
        }
        // Replaces the initMac placeholder with a collection tagged with the user id.
        mac = MotionActionCollection(
            -1,
            userBasisData.user_id,
            Date(),
            Date(),
            false,
            collectionName,
            "",
            ""
        )
        selectDataList.addAll(mac.motionAction)
    }

    inner class Adapter(
        private val list: MutableList<MotionAction>
    ) : RecyclerView.Adapter<Adapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_motion_info_2, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int = list.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[position]
            // Numbers follow tap order, so removing the second of three selected items renumbers
            // the third to 2.
            if (selectDataList.contains(item)) {
                holder.item.dataToView(item, selectDataList.indexOf(item) + 1)
            } else {
                holder.item.dataToView(list[position])
            }
            holder.item.setOnClickListener {
                if (selectDataList.contains(item)) {
                    selectDataList.remove(item)
                } else {
                    selectDataList.add(item)
                }
                // A full refresh is needed because one toggle can change the numbers on every
                // other selected card.
                dataListAdapter.notifyDataSetChanged()
            }
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val item: ShowMotionCardView = view.findViewById<ShowMotionCardView>(R.id.item)
        }
    }
}
