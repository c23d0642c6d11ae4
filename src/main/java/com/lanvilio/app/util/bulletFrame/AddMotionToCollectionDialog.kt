/*
 * A bottom-anchored dialog lets the user tick any number of motion-action collections and add one
 * MotionAction to each of them. The companion's show stores the action in a static field and then
 * displays a new instance, so that field must be set before the dialog is shown. onStart styles
 * the window, wires the buttons and attaches the list adapter. Tapping a row toggles that
 * collection in selectList and redraws the ticks. OK adds the action to every selected collection,
 * and the add-new row opens MotionActionCollectionDialog on top.
 */
package com.lanvilio.app.util.bulletFrame

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.motionAction.MotionAction
import com.lanvilio.app.data.dataClass.motionAction.MotionActionCollection
import com.lanvilio.app.util.toast

class AddMotionToCollectionDialog(private val activity : BaseActivity) : DialogFragment() {
    companion object {
        /**
         * Shared by every instance of this dialog, and each call to show replaces it. Being
         * lateinit, it throws if OK runs before show has assigned it.
         */
        private lateinit var motionAction : MotionAction
        fun show(activity : BaseActivity, motionAction: MotionAction) {
            AddMotionToCollectionDialog.motionAction = motionAction
            AddMotionToCollectionDialog(activity).show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_fragment_add_motion_to_collection_view, container, false)
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.window
        val lp = window?.attributes

        // These settings give a full-width, content-height window with no decor padding and a
        // transparent background, so the layout's own shape reaches the screen edges.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.decorView?.setPadding(0, 0, 0, 0)
        lp?.gravity = Gravity.BOTTOM
        lp?.dimAmount = 0.3f
        dialog?.window?.attributes = lp
        dialog?.window?.attributes = window?.attributes

        // The listeners and the adapter are attached in onStart, after the view exists, because
        // requireView throws before onCreateView has returned.
        setCancel()
        setOk()
        setList()

        requireView().findViewById<LinearLayoutCompat>(R.id.addNewCollection).setOnClickListener {
            MotionActionCollectionDialog.show(activity)
        }
    }

    private fun setCancel() {
        requireView().findViewById<MaterialTextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
    }

    private fun setOk() {
        requireView().findViewById<MaterialTextView>(R.id.ok).setOnClickListener {
            // With nothing ticked, the loop does nothing, yet the toast still shows and the dialog
            // still closes.
            selectList.forEach {
                it.addMotionAction(motionAction)
            }
            toast("添加成功!")
            dismiss()
        }
    }

    val layoutManager = LinearLayoutManager(activity)
    private val selectList = mutableListOf<MotionActionCollection>()
    /**
     * The collection list is fetched once, when the dialog is constructed, and the adapter keeps
     * that list.
     */
    val adapter = Adapter(MotionActionCollection.getAllInstance())
    inner class Adapter(private val list: List<MotionActionCollection>) : RecyclerView.Adapter<Adapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.add_motion_to_collection_view_list_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val motionActionCollection = list[position]
            holder.textView.text = motionActionCollection.collectionName
            // The icon reflects whether this row's collection is currently in selectList. The
            // check uses MotionActionCollection equality.
            holder.imageView.setImageResource(if (selectList.contains(motionActionCollection))
                R.drawable.image_select_collection else R.drawable.image_select_collection_no_get)
            holder.item.setOnClickListener {
                if(selectList.contains(motionActionCollection)) {
                    selectList.remove(motionActionCollection)
                } else {
                    selectList.add(motionActionCollection)
                }
                // Every row is rebound, not only the tapped one. For example, ticking row 2
                // redraws all the icons from the new selectList.
                adapter.notifyDataSetChanged()
            }
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val item: FrameLayout = view.findViewById(R.id.item)
            val textView: MaterialTextView = view.findViewById(R.id.textView)
            val imageView: ImageView = view.findViewById(R.id.imageView)
        }
    }

    private fun setList() {
        requireView().findViewById<RecyclerView>(R.id.listView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.listView).adapter = adapter
    }

    /**
     * The fixed tag names this dialog in the activity's fragment manager.
     */
    private fun show()= show(activity.supportFragmentManager, "AddMotionToCollectionDialog")
}
