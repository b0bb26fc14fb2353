/*
 * start puts the url and title extras that onCreate reads, and a missing extra becomes an empty
 * string.
 */
package com.weibo.xvideo.content.module

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.alibaba.android.arouter.facade.annotation.Route
import com.weibo.cd.base.BaseActivity

/**
 * A web page: loads `key_url` in a WebView, titled `key_title`; links open in the same view.
 */
@Route(path = "/content/web")
class WebViewActivity : BaseActivity() {

    private lateinit var webView: WebView

    override fun hasTitleBar() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        // Setting a plain WebViewClient keeps navigation inside this WebView rather than handing
        // the link to another app.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        setTitle(intent.getStringExtra("key_title") ?: "")
        webView.loadUrl(intent.getStringExtra("key_url") ?: "")
    }

    override fun onBackPressed() {
        // Back first walks the WebView's own history, and only when that history is empty does the
        // Activity close.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    companion object {
        fun start(context: Context, url: String, title: String = "") {
            context.startActivity(Intent(context, WebViewActivity::class.java).putExtra("key_url", url).putExtra("key_title", title))
        }
    }
}
