/*
 * Shows a title and a WebView page, both chosen by a title string that is stored with setData
 * before launch.
 */
package com.lanvilio.app.activity.myFragmentToActivity

import android.os.Bundle
import android.webkit.WebViewClient
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import android.content.Intent
import kotlinx.android.synthetic.main.activity_user_agreement.*

var def = ""

/**
 * 用户协议
 */
class UserAgreementActivity : BaseActivity() {

    companion object {
        fun startActivity(activity: BaseActivity, title: String) {
            // The title is stored with setData, not as an Intent extra, so it is set before the
            // activity exists.
            setData("title", title)
            activity.startActivity(Intent(activity, UserAgreementActivity::class.java))
        }
    }

    val pageTitle: String by lazy {
        getDataAndDelete("title", def) as String
    }

    init {
        // Reading pageTitle here forces the lazy lookup during construction. The result is saved
        // in the top-level def, which becomes the fallback for later lookups.
        def = pageTitle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_agreement)
        titleView.setFinishClickListener(this)
        titleView.findViewById<MaterialTextView>(R.id.title).text = pageTitle

        webView.webViewClient = WebViewClient()

        when (pageTitle) {
            "用户协议" -> {
                webView.loadUrl("")
            }
            "名词解释" -> {
                webView.loadUrl("file:///android_asset/xml/身体活动水平.htm")
            }
        }
        // Consuming long clicks stops the WebView's own long-press handling from running.
        webView.setOnLongClickListener { true }

    }
}
