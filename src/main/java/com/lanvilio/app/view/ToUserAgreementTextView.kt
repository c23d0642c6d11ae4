/*
 * Shows the sign-in agreement sentence in an inflated text view and makes the bracketed agreement
 * title tappable, opening UserAgreementActivity with the title string passed in the click handler.
 */
package com.lanvilio.app.view

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.LinearLayoutCompat

import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.activity.myFragmentToActivity.UserAgreementActivity
import com.lanvilio.app.base.BaseActivity

class ToUserAgreementTextView(context: Context, attributeSet: AttributeSet) :
    LinearLayoutCompat(context, attributeSet) {
    init {
        inflate(context, R.layout.view_to_user_agreement, this)
        val spannableString = SpannableString("注册或登录即代表你同意《芒贝用户协议》")
        // Span 11 until 19 covers characters 11 through 18 of the 19-character string, the title
        // with its brackets, so editing the text means recounting both indices.
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(p0: View) {
                // The view's context is cast to BaseActivity, so this view must be hosted in one.
                UserAgreementActivity.startActivity(context as BaseActivity, "用户协议")
            }
        }, 11, 19, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        findViewById<MaterialTextView>(R.id.textView).text = spannableString
        // LinkMovementMethod routes touches to the ClickableSpan; without it the span is drawn but
        // never clicked.
        findViewById<MaterialTextView>(R.id.textView).movementMethod = LinkMovementMethod.getInstance()
    }
}
