/*
 * Shows one motion-action collection: its name in the title bar and its actions in a numbered
 * list, where tapping an action opens a detail screen. The collection comes in through a static
 * field that the companion's startActivity sets and onCreate checks before anything reads it. The
 * title bar's right button opens a bottom sheet for rename, edit, delete or cancel. Rename opens a
 * second dialog that writes the new name to the collection and to the title. onStart refills the
 * list from the collection each time the screen becomes visible, so changes made on other screens
 * show on return.
 */
package com.lanvilio.app.fragments.motionFragmentPart

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.motionAction.MotionAction
import com.lanvilio.app.data.dataClass.motionAction.MotionActionCollection
import com.lanvilio.app.util.toast
import com.lanvilio.app.view.TitleView

class MotionCollectionShowActivity:BaseActivity(){
    companion object{
        /**
         * Held statically because the collection is handed over outside the Intent; onCreate reads
         * it, so this screen must be opened through startActivity below (else it closes).
         */
        private lateinit var mac:MotionActionCollection
        /** False when the system restores this screen in a new process, where startActivity never ran. */
        private fun isSet() = ::mac.isInitialized
        /**
         * A null collection returns before anything opens. Each call overwrites the field, so the
         * screen shows the collection from the most recent call.
         */
        fun startActivity(activity:BaseActivity, mac:MotionActionCollection?){
            if(mac==null)return
            this.mac=mac
            activity.startActivity(Intent(activity,MotionCollectionShowActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState:Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_motion_collection_show)
        // Restored after the process was killed: the collection is gone, so the screen closes.
        if (!isSet()) { finish(); return }
        initTitleView()
        initListView()
    }
    /**
     * The title text is set only here, once per creation. A later rename updates it directly from
     * GetTextDialogFragment.
     */
    private fun initTitleView(){
        findViewById<TitleView>(R.id.titleView).setFinishClickListener(this)
        findViewById<TitleView>(R.id.titleView).setRightViewClickListener {
            ChangeNameDialogFragment.show(this,mac)
        }
        val view=findViewById<TitleView>(R.id.titleView).findViewById<MaterialTextView>(R.id.title)

        view.text=mac.collectionName
    }
    /**
     * Bottom sheet of four actions on one collection. It keeps the hosting activity so it can open
     * screens and finish the host.
     */
    class ChangeNameDialogFragment(private val activity:BaseActivity,private val mac:MotionActionCollection):DialogFragment(),View.OnClickListener{
        companion object{
            fun show(activity:BaseActivity,mac:MotionActionCollection){
                ChangeNameDialogFragment(activity,mac).show(activity.supportFragmentManager,"ChangeNameDialogFragment")
            }
        }
        override fun onCreateView(inflater:LayoutInflater, container:ViewGroup?, savedInstanceState:Bundle?):View? {
            return inflater.inflate(R.layout.dialog_fragment_change_name,container,false)
        }

        /**
         * Listeners are attached here because the inflated view exists by onStart. The !! means
         * the layout must contain all four ids.
         */
        override fun onStart() {
            super.onStart()
            val window=dialog?.window

            val params=window?.attributes
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Gravity is set on the attributes read above, and they are assigned back so the sheet
            // sits at the bottom edge.
            params?.gravity= Gravity.BOTTOM
            dialog?.window?.attributes=params

            arrayOf(
                    view?.findViewById<View>(R.id.changeName)!!,
                    view?.findViewById<View>(R.id.change)!!,
                    view?.findViewById<View>(R.id.delete)!!,
                    view?.findViewById<View>(R.id.cancel)!!
            ).forEach {
                it.setOnClickListener(this)
            }
        }
        /**
         * The clicked view's id is matched against ids looked up in this dialog's own layout, one
         * branch per button.
         */
        override fun onClick(v: View?) {
            when(v?.id){
                view!!.findViewById<MaterialTextView>(R.id.changeName).id->{
                    GetTextDialogFragment.show(activity,mac)
                    dismiss()
                }
                view!!.findViewById<MaterialTextView>(R.id.change).id->{
                    // Opens the edit screen with only the collection's name, not the object.
                    AddMotionCollectionActivity.startActivity(activity,mac.collectionName)
                    dismiss()
                }
                view!!.findViewById<MaterialTextView>(R.id.delete).id->{
                    // After deleting, the host is finished as well, because the screen it shows
                    // belongs to the removed collection.
                    mac.delete()
                    dismiss()
                    activity.finish()
                }
                view!!.findViewById<MaterialTextView>(R.id.cancel).id->{
                    dismiss()
                }
            }
        }
    }
    /**
     * Rename dialog. It fills the text field with the current name and limits input to 16
     * characters with a live counter.
     */
    class GetTextDialogFragment(private val activity:BaseActivity,private val mac:MotionActionCollection):DialogFragment(){
        companion object{
            fun show(activity:BaseActivity,mac:MotionActionCollection){
                GetTextDialogFragment(activity,mac).show()
            }
        }
        override fun onCreateView(inflater:LayoutInflater, container:ViewGroup?, savedInstanceState:Bundle?):View? {
            return inflater.inflate(R.layout.dialog_fragment_create_motion_action_collection_view,container,false)
        }
        override fun onStart() {
            super.onStart()
            val window=dialog?.window
            val params=window?.attributes
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00ffffff")))
            dialog?.window?.attributes=params

            // If no view carries that tag, the safe call leaves the layout's own title unchanged.
            view?.findViewWithTag<MaterialTextView>("titleView")?.text="修改名称"

            // The watcher is attached before the current name is put in the field, so the counter
            // starts filled. For example, a 5-character name shows 5/16.
            view!!.findViewById<AppCompatEditText>(R.id.editTextView).addTextChangedListener(editListener)

            setCancel()
            setOk()
            view!!.findViewById<AppCompatEditText>(R.id.editTextView).setText(mac.collectionName)
        }
        private fun setCancel(){
            view!!.findViewById<MaterialTextView>(R.id.cancel).setOnClickListener {
                this.dismiss()
            }
        }
        private fun setOk(){
            view!!.findViewById<MaterialTextView>(R.id.ok).setOnClickListener {
                val text=view!!.findViewById<AppCompatEditText>(R.id.editTextView).text.toString()
                // Only a zero-length name is rejected; the toast shows and the dialog stays open.
                // A name made only of spaces passes.
                if(text.isEmpty()){
                    toast("合集名称不可为空!")
                    return@setOnClickListener
                }
                mac.changeName(text)
                // The host's title is written here directly, since the activity reads the name
                // only once, in initTitleView.
                activity.findViewById<TitleView>(R.id.titleView).findViewById<MaterialTextView>(R.id.title).text = text
                this.dismiss()
            }
        }
        private fun show(){
            this.show(activity.supportFragmentManager,"MotionActionCollectionDialog")
        }
        /**
         * Shared by the field's typing and by the setText in onStart. When the watcher calls
         * setText itself, it runs once more with 16 characters, and the guard stops it from going
         * further.
         */
        private val editListener=object:TextWatcher{
            override fun onTextChanged(s:CharSequence?, start:Int, before:Int, count:Int){
                if(s==null)return
                // Cut the name down to 16 characters
                if(s.length>16){
                    // Pasting 20 characters keeps the first 16, puts the cursor at the end, and
                    // the counter then reads 16/16.
                    view!!.findViewById<AppCompatEditText>(R.id.editTextView).setText(s.toString().substring(0,16))
                    view!!.findViewById<AppCompatEditText>(R.id.editTextView).setSelection(16)
                }
            }
            // Counts the field's current text rather than s, so after a cut it reports the
            // shortened length.
            override fun afterTextChanged(s:Editable?){
                view!!.findViewById<MaterialTextView>(R.id.editTextViewHint).text=
                    "${view!!.findViewById<AppCompatEditText>(R.id.editTextView).text.toString().length}/16"
            }
            override fun beforeTextChanged(s:CharSequence?, start:Int, count:Int, after:Int){  }
        }
    }
    /**
     * Items are typed Any. The adapter renders each one, but only MotionAction items react to a
     * tap.
     */
    private val list:MutableList<Any> = mutableListOf()
    /**
     * The adapter holds this same list instance, so the clear and addAll in onStart reach it
     * before notifyDataSetChanged.
     */
    private val listAdapter = Adapter(list)

    private fun initListView(){
        findViewById<RecyclerView>(R.id.listView).layoutManager =
                LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.listView).adapter = listAdapter
    }

    /**
     * Runs on first show and again after returning from the detail or edit screens, replacing the
     * rows with the collection's current actions.
     */
    override fun onStart() {
        super.onStart()
        list.clear()
        list.addAll(mac.motionAction)
        listAdapter.notifyDataSetChanged()
    }

    /**
     * Inner class so that the click handler can use the activity as the context for the detail
     * screen.
     */
    private inner class Adapter(private val list:List<Any>):RecyclerView.Adapter<Adapter.ViewHolder>() {
        inner class ViewHolder(view: View):RecyclerView.ViewHolder(view){
            val fr: FrameLayout =view.findViewById(R.id.fr)
            val textView:TextView=view.findViewById(R.id.textView)
            val item: ShowMotionCardView =view.findViewById(R.id.item)
        }

        override fun getItemCount(): Int =list.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Adapter.ViewHolder {
            val holder= ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.list_item_motion_info_3,
                    parent,
                    false
                )
            )
            return holder
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int){
            val data=list[position]
            // Rows are numbered from 1, so position 0 shows "1".
            holder.textView.text="${position+1}"
            holder.item.dataToView(list[position])
            // The item is captured at bind time. A recycled holder gets a new listener on its next
            // bind.
            holder.fr.setOnClickListener {
                if(data is MotionAction){
                    MotionShowActivity.startActivity(this@MotionCollectionShowActivity,data)
                }
            }
        }
    }
}
