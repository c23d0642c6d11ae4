/*
 * Edits an ordered list of step texts. The add button appends a blank step, each row's edit field
 * writes its text back into dataList, and each row's delete icon removes its step. setSteps
 * replaces the whole list for editing, and getStepsFromVIew reads it back.
 */
package com.lanvilio.app.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvilio.app.R
import com.lanvilio.app.util.RunUiFunc
import com.lanvilio.app.view.test.AddImage

class AddStepsView(context: Context, attributeSet: AttributeSet) : FrameLayout(context, attributeSet) {

    /**
     * The adapter receives this same instance, so changes made here and in the adapter's list
     * affect one list.
     */
    private val dataList = ArrayList<String>()
    private val dataListAdapter = Adapter(dataList)



    init {

        inflate(context, R.layout.view_add_steps, this)

        initListView()

        initViewClickEvent()
    }

    private fun initListView() {

        findViewById<RecyclerView>(R.id.listView).apply {


            layoutManager = LinearLayoutManager(context)

            adapter = dataListAdapter
        }
    }

    private fun initViewClickEvent() {

        findViewById<AddImage>(R.id.addSteps).setOnClickListener {

            // An empty string adds a blank row, and the full refresh binds it with the next step
            // number.
            dataList += ""
            dataListAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Replaces every current step with the given ones and rebinds all rows.
     */
    fun setSteps(steps:List<String>) {

        dataList.clear()

        dataList.addAll(steps)

        dataListAdapter.notifyDataSetChanged()
    }

    /**
     * Returns a copy. Text reaches dataList when an edit field loses focus, so the focused field
     * is cleared first.
     */
    fun getStepsFromVIew(): List<String> {

        findFocus()?.clearFocus()
        return dataList.toList()
    }

    inner class Adapter(private val list: ArrayList<String>) : RecyclerView.Adapter<Adapter.ViewHolder>() {
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {



            val stepsNameView= view.findViewById<TextView>(R.id.stepsNameView)
            val stepsEditView= view.findViewById<AppCompatEditText>(R.id.stepsEditView)
            val deleteThis = view.findViewById<ImageView>(R.id.deleteThis)

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ViewHolder {

            return ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_food_steps, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            val s = list[position]

            // Step labels count from 1, so position 0 shows 步骤1: .
            holder.stepsNameView.text = "步骤${position+1}: "

            holder.stepsEditView.setText(s)

            // Fires both when the field gains focus and when it loses it, and copies the field's
            // text into the list at the position captured at bind. The bounds check skips the
            // write when that position no longer exists, for example after the last step was
            // removed. A null text is stored as an empty string.
            holder.stepsEditView.setOnFocusChangeListener { v, hasFocus ->

                if (position>=0&&position<list.size){

                    val s = holder.stepsEditView.text
                    list[position] = s?.toString()?:""
                }
            }

            holder.deleteThis.apply {

                setOnClickListener {

                    // Uses the position captured at bind. The focused field is written back
                    // before the removal shifts the positions. The full refresh rebinds every row,
                    // so step numbers and captured positions match the list again.
                    this@AddStepsView.findFocus()?.clearFocus()
                    list.removeAt(position)

                    RunUiFunc.runUiFunc {

                        dataListAdapter.notifyDataSetChanged()
                    }
                }
            }
        }

        override fun getItemCount(): Int {

            return list.size
        }
    }
}
