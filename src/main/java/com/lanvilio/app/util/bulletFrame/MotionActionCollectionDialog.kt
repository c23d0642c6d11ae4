/*
 * A dialog asks for a new collection name, limits it to 16 characters with a live counter, and
 * opens AddMotionCollectionActivity with that name on OK. show keeps no shared state and just
 * displays a new instance. onStart attaches the text watcher and the button listeners once the
 * view exists.
 */
package com.lanvilio.app.util.bulletFrame

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.fragments.motionFragmentPart.AddMotionCollectionActivity
import com.lanvilio.app.util.toast

class MotionActionCollectionDialog(private val activity: BaseActivity) : DialogFragment() {
    companion object {
        fun show(activity: BaseActivity) {
            MotionActionCollectionDialog(activity).show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_fragment_create_motion_action_collection_view, container, false)
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.window
        val lp = window?.attributes

        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00FFFFFF")))
        dialog?.window?.attributes = lp
        requireView().findViewById<AppCompatEditText>(R.id.editTextView).addTextChangedListener(editListener)
        setCancel()
        setOk()
    }

    /**
     * Text edits pass through this watcher: onTextChanged cuts the text to 16 characters, and
     * afterTextChanged refreshes the counter.
     */
    private val editListener = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if(s == null) return
            // Pasting 20 characters, for example, leaves the first 16 and moves the cursor to
            // position 16, the end. That setText fires the watcher again with 16 characters, which
            // passes this check, so it does not loop.
            if (s.length > 16) {
                requireView().findViewById<AppCompatEditText>(R.id.editTextView).setText(s.toString().substring(0, 16))
                requireView().findViewById<AppCompatEditText>(R.id.editTextView).setSelection(16)
            }
        }

        override fun afterTextChanged(s: Editable?) {
            requireView().findViewById<MaterialTextView>(R.id.editTextViewHint).apply {
                // The counter reads the field's current text rather than s, so after a cut it
                // shows 16/16.
                text = "${requireView().findViewById<AppCompatEditText>(R.id.editTextView).text.toString().length}/16"
            }
        }
    }

    private fun setCancel() {
        requireView().findViewById<MaterialTextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
    }

    private fun setOk() {
        requireView().findViewById<MaterialTextView>(R.id.ok).setOnClickListener {
            val collectionName = requireView().findViewById<AppCompatEditText>(R.id.editTextView).text.toString()
            // Only an empty name is rejected. Spaces count as characters and pass this check.
            if (collectionName.isEmpty()) {
                toast("合集名称不可为空!")
                return@setOnClickListener
            }
            // The entered name goes to the new activity before this dialog closes.
            AddMotionCollectionActivity.startActivity(activity, collectionName)
            dismiss()
        }
    }

    /**
     * The fixed tag names this dialog in the activity's fragment manager.
     */
    private fun show()= show(activity.supportFragmentManager, "MotionActionCollectionDialog")
}
