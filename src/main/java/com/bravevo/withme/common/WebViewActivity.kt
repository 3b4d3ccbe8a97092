/*
 * Shows a web page in a WebView that is built in code and placed inside the webViewFl frame, with
 * a progress bar, a title and an error layout with a retry button. onBundleReady reads the URL,
 * title and title flag from the extras, and setupViews sets the title and builds the WebView; a
 * handler message 500 ms later loads the URL. The WebView clients then drive the UI: progress
 * updates the bar, page titles replace the title when allowed, errors swap in the error layout and
 * record the failing URL, and a clean finish posts a second message that swaps the web frame back
 * in. hasLoadError and reloadUrl carry state between the error callback, the finish callback and
 * the retry button.
 */
package com.bravevo.withme.common

import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bravevo.withme.R
import com.bravevo.withme.base.BaseActivity
import com.bravevo.withme.util.Logger

/**
 * 网页容器页面
 */
class WebViewActivity : BaseActivity() {

    private var webUrl: String? = null
    private var titleName: String? = null
    /**
     * When true, titles reported by the page replace the initial title; see setTitleText.
     */
    private var useDynamicTitle = true
    private var needUserHash = false
    
    // 网页是否出错的标志
    private var hasLoadError = false
    // 网页刷新的地址
    private var reloadUrl: String? = ""
    private var webView: WebView? = null

    /**
     * Hook for extra settings and for work after a page loads; the no-op implementation is the
     * only one used, so it changes nothing now.
     */
    private val configurator: WebViewConfigurator = EmptyWebViewConfigurator()

    /**
     * Built without a Looper argument, so it binds to the main looper on which the activity is
     * created; both messages touch views.
     */
    private val handler = Handler(Handler.Callback { msg ->
        when (msg.what) {
            MSG_SHOW_BLANK_PAGE -> {

                webView?.loadUrl(webUrl)
                Logger.debug("load url: $webUrl")
                // Keeps the retry target in step with the page first requested.
                reloadUrl = webUrl
            }
            // Sent only after a load finishes without error; it undoes the layout swap made by
            // onReceivedError.
            MSG_REMOVE_BLANK_PAGE -> {

                // 显示网页，隐藏错误页
                findViewById<FrameLayout>(R.id.webViewFl).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.webErrorLl).visibility = View.GONE
            }
        }
        true
    })

    override fun onBundleReady(bundle: Bundle) {
        super.onBundleReady(bundle)

        // Each getString falls back to the field's current value, so a missing key leaves webUrl
        // or titleName null.
        webUrl = bundle.getString(KEY_URL, webUrl)
        titleName = bundle.getString(KEY_TITLE_NAME, titleName)
        useDynamicTitle = bundle.getBoolean(KEY_USE_DYNAMIC_TITLE, true)
        needUserHash = bundle.getBoolean(KEY_NEED_USER_HASH, false)
    }

    override fun getLayoutId(): Int = R.layout.activity_web_view

    override fun setupViews() {
        super.setupViews()

        initTitle()
        bindViews()

        getLeftIcon()?.setImageResource(R.drawable.back)
    }

    override fun setupCloseButton() {
        super.setupCloseButton()
        
        // Retry reloads the last failing URL, or the first URL if nothing failed, and clears the
        // flag so the next clean finish restores the web frame.
        findViewById<TextView>(R.id.reLoadingBtn)
                .setOnClickListener {
                    webView?.loadUrl(reloadUrl)
                    hasLoadError = false
                }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back walks the page history first and only leaves the activity when the WebView has
        // nowhere to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView?.canGoBack() == true) {
            webView?.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        webView?.let {
            // Blanks the page and detaches the view from its parent before destroy(); nulling the
            // field makes a still-pending MSG_SHOW_BLANK_PAGE do nothing.
            it.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
            it.tag = null

            it.clearHistory()
            val parent = it.parent
            (parent as ViewGroup).removeView(it)
            it.destroy()
            webView = null
        }

        super.onDestroy()
    }

    private fun bindViews() {
        webView = WebView(this)
        // Local non-null alias of the field, used while the WebView is configured.
        val webView = this.webView!!
        // 关闭越界滚动效果
        webView.overScrollMode = View.OVER_SCROLL_NEVER

        // 设置属性
        val settings = webView.settings
        settings.javaScriptEnabled = true
        // 关闭WebView缓存
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // 是否可以通过JS打开新的Window
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.domStorageEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.builtInZoomControls = false // 设置显示缩放按钮, 默认false

        settings.setRenderPriority(WebSettings.RenderPriority.HIGH)

        //WebView不允许https页面加载http资源
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        // Runs after the defaults above, so a configurator can override any of them.
        configurator.configureSettings(webView, settings)

        // 设置横向的滚动条，不显示
        webView.isHorizontalScrollBarEnabled = false
        // 垂直滚动条每次出现得时候都在右边显示，而不会出现边界阴影
        webView.setVerticalScrollbarOverlay(true)
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY

        webView.webChromeClient = object : WebChromeClient() {
            // 进度变更时
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                findViewById<ProgressBar>(R.id.progressWp).progress = newProgress
                // Completion hides the bar; every other value, including 0, shows it.
                if (newProgress == 100) {
                    // 加载完成，隐藏进度条
                    findViewById<ProgressBar>(R.id.progressWp).visibility = View.GONE
                } else {
                    findViewById<ProgressBar>(R.id.progressWp).visibility = View.VISIBLE
                }
                super.onProgressChanged(view, newProgress)
            }

            // 页面Title改变时
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                setTitleText(title)
            }

            // 网页请求关闭窗口时，若为自家域名则关闭该页面
            override fun onCloseWindow(window: WebView?) {
                super.onCloseWindow(window)
                if (webUrl != null) {
                    val replaceUrl = webUrl!!.replace("https://", "").replace("http://", "")
                    if (replaceUrl.startsWith("www.webhost.example") ||
                            replaceUrl.startsWith("webhost.example") ||
                            replaceUrl.startsWith("www.develop.webhost.example") ||
                            replaceUrl.startsWith("develop.webhost.example")) {

                        finish()
                    }
                }
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // Keeps every link inside this WebView and clears the error flag before the new load.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Logger.info("webView url: $url")
                hasLoadError = false
                view.loadUrl(url)
                return true
            }

            // 页面开始加载时
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // 显示进度条
                findViewById<ProgressBar>(R.id.progressWp).visibility = View.VISIBLE
            }

            // 页面请求失败时
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // 显示报错页面
                findViewById<FrameLayout>(R.id.webViewFl).visibility = View.GONE
                findViewById<LinearLayout>(R.id.webErrorLl).visibility = View.VISIBLE

                hasLoadError = true
                // Retry will request this URL.
                reloadUrl = failingUrl
                Logger.info("failed url $failingUrl")
            }

            // 页面加载完成时
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (view != null) {
                    configurator.onPageLoaded(view)
                }
                findViewById<ProgressBar>(R.id.progressWp).visibility = View.GONE
                // After an error the frame stays hidden until a retry finishes cleanly.
                if (!hasLoadError) {
                    handler.sendEmptyMessageDelayed(MSG_REMOVE_BLANK_PAGE, 500)
                }
            }
        }

        findViewById<FrameLayout>(R.id.webViewFl).addView(webView)

        // The first load is deferred 500 ms; the handler loads the URL itself.
        handler.sendEmptyMessageDelayed(MSG_SHOW_BLANK_PAGE, 500)
    }

    private fun initTitle() {
        getTitleView()?.text = titleName
    }

    private fun setTitleText(title: String?) {
        // A null title is ignored, so the current title stays.
        if (title == null) {
            return
        }
        if (useDynamicTitle) {
            getTitleView()?.text = title
        }
    }

    override fun isEventBusEnabled(): Boolean =  false

    interface WebViewConfigurator {
        fun configureSettings(webView: WebView, settings: WebSettings)

        fun onPageLoaded(webView: WebView)
    }

    private class EmptyWebViewConfigurator : WebViewConfigurator {
        override fun configureSettings(webView: WebView, settings: WebSettings) {}

        override fun onPageLoaded(webView: WebView) {}
    }

    companion object {

        private val KEY_URL = "WEB_URL"
        private val KEY_TITLE_NAME = "TITLE_NAME"
        private val KEY_USE_DYNAMIC_TITLE = "USE_DYNAMIC_TITLE"
        private val KEY_NEED_USER_HASH = "NEED_USER_HASH"

        /**
         * what codes for the two handler messages.
         */
        private val MSG_SHOW_BLANK_PAGE = 0x83
        private val MSG_REMOVE_BLANK_PAGE = 0x84
    }
}
