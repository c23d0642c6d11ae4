/*
 * Wraps an existing RecyclerView adapter so fixed header views come before its items and tail
 * views come after them. Positions fall into three ranges: headers, then wrapped items, then
 * tails. Each method maps a position back into its own range. An observer shifts the wrapped
 * adapter's notifications past the headers, and a span lookup gives headers and tails whole grid
 * rows.
 */
package com.lanvilio.app.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ListView :RecyclerView{
    constructor(context: Context) :super(context)
    constructor(context: Context, attrs: AttributeSet) :super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle:Int):super(context, attrs, defStyle)
     class HeadAndTailViewAdapter(private val mAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
         private val headViewItems = mutableListOf<TypeView>()
         private val tailViewItems = mutableListOf<TypeView>()

         val mHeadViewList : List<TypeView>
         get() = headViewItems

         val mTailViewList : List<TypeView>
         get() = tailViewItems

         class TypeView(val view: View, val type : Int){
             companion object{
                 /**
                  * Shared by all adapters in the process, so every added view gets a new type: the
                  * first call returns 10086, the next 10087.
                  */
                 private var mTypeValue = 10086
                 fun getTypeValue() = mTypeValue++
             }
         }

        // Inner positions are shifted past the headers: with 2 headers, an insert at inner
        // position 0 is announced at position 2.
        private val mObserver = object : RecyclerView.AdapterDataObserver(){
             override fun onChanged() {
                 notifyDataSetChanged()
             }

             override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
                 notifyItemRangeChanged(mHeadViewList.count()+positionStart, itemCount, payload)
             }

             override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                 notifyItemRangeInserted(mHeadViewList.count() + positionStart, itemCount)
             }

             override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                 notifyItemRangeRemoved(mHeadViewList.count() + positionStart, itemCount)
             }

             override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
                 notifyItemMoved(mHeadViewList.count() + fromPosition, mHeadViewList.count() + toPosition)
             }
         }

         fun getSpanSizeLookup(layoutManager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup?
         {
             return object : GridLayoutManager.SpanSizeLookup(){
                 /**
                  * With spanCount 3 and one header, position 0 spans 3 columns, wrapped items span
                  * 1 each, and tail positions span 3 again.
                  */
                 override fun getSpanSize(position: Int): Int {
                     return if (position < mHeadViewList.count())
                         layoutManager.spanCount
                     else if (position < mHeadViewList.count() + mAdapter.itemCount)
                         1
                     else
                         layoutManager.spanCount
                 }
             }
         }

         // With 2 headers and 5 wrapped items, position 4 asks mAdapter for the type of inner
         // position 2, and position 8 reads tail index 8 - 5 - 2 = 1.
         override fun getItemViewType(position: Int): Int {
             return when{
                 position < mHeadViewList.count() -> mHeadViewList[position].type
                 position < mHeadViewList.count() + mAdapter.itemCount -> mAdapter.getItemViewType(position - mHeadViewList.count())
                 else -> mTailViewList[position - mAdapter.itemCount - mHeadViewList.count()].type
             }
         }
         // Must stay after mObserver, since initializers and init blocks run in declaration order
         // and the observer would not exist yet.
         init {
            mAdapter.registerAdapterDataObserver(mObserver)
         }
         // Header and tail types are matched first, and the stored view itself becomes the
         // holder's item view; all other types come from mAdapter.
         override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
             mHeadViewList.forEach {
                 if (it.type == viewType)
                     return object : RecyclerView.ViewHolder(it.view){}
             }
             mTailViewList.forEach{
                 if (it.type == viewType)
                     return object : RecyclerView.ViewHolder(it.view){}
             }
            return mAdapter.onCreateViewHolder(parent, viewType)
         }

         // Header and tail holders already carry their view, so only the wrapped range is bound,
         // with the position shifted back by the header count.
         override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
             if (position >= mHeadViewList.count() && position < mHeadViewList.count() + mAdapter.itemCount)
                 mAdapter.onBindViewHolder(holder, position - mHeadViewList.count())
         }

         override fun getItemCount(): Int {
            return mHeadViewList.count() + mTailViewList.count() + mAdapter.itemCount
         }

         // A view already in the header list is ignored; the full refresh follows because every
         // later position moves.
         fun addHeadView(view: View)
         {
            if (mHeadViewList.map { it.view }.contains(view))
                return
             headViewItems.add(TypeView(view, TypeView.getTypeValue()))
            notifyDataSetChanged()
         }

         fun addTailView(view: View)
         {
             if (mTailViewList.map { it.view }.contains(view))
                 return
             tailViewItems.add(TypeView(view, TypeView.getTypeValue()))
             notifyDataSetChanged()
         }
     }
}
