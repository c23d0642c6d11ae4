/*
 * A confirmation dialog whose OK action is supplied by the caller. show stores the callback in a
 * static field shared by all instances and then displays a new dialog. Cancel closes both the
 * dialog and its host activity. OK only invokes the callback with this dialog, so closing the
 * dialog is the callback's job.
 */
package com.lanvilio.app.util.bulletFrame

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity

class AddMotionToCollectionInfoDialog(private val activity : BaseActivity) : DialogFragment() {
    companion object {
        private lateinit var func : (dialog : AddMotionToCollectionInfoDialog) -> Unit
        fun show(activity : BaseActivity, func : (dialog : AddMotionToCollectionInfoDialog) -> Unit) {
            AddMotionToCollectionInfoDialog.func = func
            AddMotionToCollectionInfoDialog(activity).show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_fragment_create_motion_action_collection_info_view, container, false)
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.window
        val lp = window?.attributes

        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // An alpha of 00 makes the background fully transparent, so only the inflated layout is
        // visible.
        window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00FFFFFF")))
        dialog?.window?.attributes = lp

        setCancel()
        setOk()
    }

    private fun setCancel() {
        requireView().findViewById<MaterialTextView>(R.id.cancel).setOnClickListener {
            dismiss()
            // Cancel also finishes the activity that hosts the dialog, not just the dialog itself.
            activity.finish()
        }
    }

    private fun setOk() {
        requireView().findViewById<MaterialTextView>(R.id.ok).setOnClickListener {
            // The dialog does not dismiss itself here. The callback receives it so it can call
            // dismiss when it decides to.
            func(this)
        }
    }

    private fun show()= show(activity.supportFragmentManager, "AddMotionToCollectionInfoDialog")
}
