/*
 * A clickable tag chip whose text comes from setText. A click adds or removes that text in a
 * selection set kept in the companion object, so all instances share one selection. Tags fall into
 * three fixed groups, and picking one drops any other pick from its group, so each group holds at
 * most one tag. After each click the callback from setOnChange receives the set, then every
 * MotionTagView in the window is found and its image is redrawn to match.
 */
package com.lanvilio.app.fragments.motionFragmentPart

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.children

import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity

class MotionTagView: LinearLayoutCompat, View.OnClickListener {

    private lateinit var mContext: Context
    /**
     * Set through setOnChange and called after every click with the shared set. When it is null,
     * clicks only update the set and the images.
     */
    private var func: ((Set<String>) -> Any)? = null                                  // 检查发生变化时候的执行函数

    constructor(context: Context): super(context){
        initViewData(context)
    }

    constructor(context: Context, attributeSet: AttributeSet): super(context, attributeSet){
        initViewData(context)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int): super(context, attributeSet, defStyleAttr){
        initViewData(context)
    }

    /**
     * All three constructors come through here. Inflating view_motion_tag into this layout lets
     * the later findViewById calls find this tag's own children.
     */
    private fun initViewData(context:Context){
        this.mContext = context
        inflate(context, R.layout.view_motion_tag, this)
        setClick()
    }

    private fun setClick(){
        val onClickID = arrayOf(
            findViewById<FrameLayout>(R.id.tagView)
        )
        onClickID.forEach { view -> view.setOnClickListener(this) }
    }

    companion object{
        /**
         * Lives in the companion object, so it lasts as long as the process and keeps its entries
         * across screens until they are removed.
         */
        private val selectTag = mutableSetOf<String>()
    }
    private val aimsTagSet = mutableSetOf<String>("减脂", "塑形", "增肌")
    private val exercisePartTagSet = mutableSetOf<String>("腹部", "胸部", "背部", "腿部", "肩部", "腰部", "臀部", "手臂")
    private val difficultyTagSet = mutableSetOf<String>("简单", "一般", "困难")
    override fun onClick(v: View?) {
        when(v?.id){
            findViewById<FrameLayout>(R.id.tagView).id-> {
                // 选择标签
                if(selectTag.contains(findViewById<AppCompatTextView>(R.id.tagText).text.toString())){
                    selectTag.remove(findViewById<AppCompatTextView>(R.id.tagText).text.toString())
                }else{
                    // 加入标签
                    val select = findViewById<AppCompatTextView>(R.id.tagText).text.toString()
                    // Example: with {减脂, 腹部} picked, clicking 增肌 clears the aims group, giving
                    // {腹部}, and then adds 增肌. Text outside all three groups clears nothing and is
                    // simply added.
                    when {
                        // 清除冲突标签
                        aimsTagSet.contains(select) -> selectTag.removeAll(aimsTagSet)
                        exercisePartTagSet.contains(select) -> selectTag.removeAll(exercisePartTagSet)
                        difficultyTagSet.contains(select) -> selectTag.removeAll(difficultyTagSet)
                    }
                    // 添加当前标签
                    selectTag.add(findViewById<AppCompatTextView>(R.id.tagText).text.toString())
                }
                // 执行动作
                func?.invoke(selectTag)
                // 更新图片
                val vs = (mContext as BaseActivity).window.decorView
                val listMotionTagView = mutableListOf<MotionTagView>()
                // Walks the window's view tree with this list as a stack: it pops the last group,
                // pushes that group's child groups and collects every MotionTagView found,
                // including this one.
                mutableListOf<View>().apply {
                    if (vs is ViewGroup) this.add(vs)
                    while (this.isNotEmpty()) {
                        (this.removeAt(this.lastIndex) as ViewGroup).let { parentView ->
                            mutableListOf<View>().apply {
                                parentView.children.forEach { view ->
                                    if (view is ViewGroup) this.add(0, view)
                                    if ((view is MotionTagView)) listMotionTagView.add(view)
                                }
                            }.also { this.addAll(it) }   // 加入深度优先数组
                        }
                    }
                }
                // Each tag is redrawn by checking its own text against the set, so tags with the
                // same text always show the same state.
                listMotionTagView.forEach {
                    if(selectTag.contains(it.findViewById<AppCompatTextView>(R.id.tagText).text.toString())){
                        it.findViewById<AppCompatImageView>(R.id.tagImage).setImageResource(R.drawable.image_select_tag)
                    }else{
                        it.findViewById<AppCompatImageView>(R.id.tagImage).setImageResource(R.drawable.image_no_select_tag)
                    }
                }
            }
        }
    }

    /** Drops this tag from the shared selection and shows it unpicked. */
    fun unselect() {
        // Neither calls func nor redraws other tags, so another instance with the same text keeps
        // its old image until the next click.
        selectTag.remove(findViewById<AppCompatTextView>(R.id.tagText).text.toString())
        findViewById<AppCompatImageView>(R.id.tagImage).setImageResource(R.drawable.image_no_select_tag)
    }

    fun setText(tagText : String){
        findViewById<AppCompatTextView>(R.id.tagText).text = tagText
    }

    /**
     * Replaces any earlier callback, and passing null removes it.
     */
    fun setOnChange(func: ((Set<String>) -> Any)?){
        this.func = func
    }
}
