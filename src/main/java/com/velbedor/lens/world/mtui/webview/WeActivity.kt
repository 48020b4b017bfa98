/*
 * Shows one agreement page in a WebView. After onCreate sets the layout, locks portrait and
 * applies the immersion bar, initD copies the intent extras into mUrl, mInitTitle and mType, and
 * then initViews sets up the WebView. The url extra is a cache key, not an address. MmkvUtil
 * stores the real address under that key, and getAgreement refreshes it from the server before
 * loadWebView turns the key into a page. The title bar shows the passed title, or the page's own
 * title when none was passed.
 */
package com.velbedor.lens.world.mtui.webview

import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.velbedor.lens.world.R
import com.velbedor.lens.world.net.QBRetrofitClient
import com.velbedor.lens.world.util.MmkvUtil
import com.velbedor.lens.world.util.StatusBarUtil
import com.gyf.immersionbar.ImmersionBar

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class WeActivity : AppCompatActivity() {

    /**
     * Holds a key such as "user_agreement", not a web address. It stays null when the intent has
     * no extras.
     */
    private var mUrl: String? = null
    private var mInitTitle: String? = null
    /**
     * A value of 0 always refetches the agreement config. Any other value loads the cached address
     * first and fetches only when that address is missing.
     */
    private var mType: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initD, because initViews and initWebView look up views by
        // id.
        setContentView(setLayoutId())
        // If locking the orientation fails, the error is ignored and the page still opens.
        try {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } catch (e: Exception) {
        }
        initImmersionBar()
        initD()
    }

    protected fun getBundleExtras(extras: Bundle) {
        // Missing extras default to an empty string or 0. An empty key later reaches the else
        // branch of loadWebView.
        mUrl = extras.getString(WebConfig.ARG_URL, "")
        mInitTitle = extras.getString(WebConfig.ARG_TITLE, "")
        mType = extras.getInt(WebConfig.ARG_TYPE, 0)
    }

    protected fun initViews() {
        StatusBarUtil.setPaddingSmart(this, findViewById<RelativeLayout>(R.id.rl_top))
        StatusBarUtil.darkMode(this, true)
        initWebView()

        // For example, type 0 with url "privacy_agreement" skips the cache, fetches the config,
        // stores the type 1 address, and then loadWebView opens it.
        if(mType == 0){
            getAgreement()
        }else{
            // Each known key loads its cached address directly when it is present. An unrecognised
            // key loads nothing here, so the WebView stays blank.
            when (mUrl) {
                "sdk_list_agreement" -> {
                    if (MmkvUtil.getString("sdk_list_agreement").isNullOrEmpty()) {
                        getAgreement()
                    }else{
                        findViewById<WebView>(R.id.webView)?.loadUrl(MmkvUtil.getString("sdk_list_agreement"))
                    }
                }
                "detailed_list_agreement" -> {
                    if (MmkvUtil.getString("detailed_list_agreement").isNullOrEmpty()) {
                        getAgreement()
                    }else{
                        findViewById<WebView>(R.id.webView)?.loadUrl(MmkvUtil.getString("detailed_list_agreement"))
                    }
                }
                "user_agreement" -> {
                    if (MmkvUtil.getString("user_agreement").isNullOrEmpty()) {
                        getAgreement()
                    }else{
                        findViewById<WebView>(R.id.webView)?.loadUrl(MmkvUtil.getString("user_agreement"))
                    }
                }
                "privacy_agreement" -> {
                    if (MmkvUtil.getString("privacy_agreement").isNullOrEmpty()) {
                        getAgreement()
                    }else{
                        findViewById<WebView>(R.id.webView)?.loadUrl(MmkvUtil.getString("privacy_agreement"))
                    }
                }
                else -> {
                }
            }
        }

        initListener()
    }

    /**
     *  初始化沉浸式
     */
    fun initImmersionBar() {
        ImmersionBar.with(this).statusBarDarkFont(true).navigationBarColor(R.color.white).init()
    }

    private fun getAgreement() {
        // Runs on the main thread in the activity's lifecycle scope and swallows any failure.
        // loadWebView still runs afterwards, so a failed fetch falls back to whatever URL is
        // already cached, or to the error address; once the page is destroyed, nothing is loaded.
        lifecycleScope.launch {
            try {
                // The cache changes only when the response code is 200. Any other code, or a
                // thrown error, leaves the stored addresses untouched.
                val apiService = QBRetrofitClient(2).getService()
                val response = apiService.getAgreementConfig()
                if(response?.code == 200 ) {
                    // protocolType 1, 2, 7 and 8 map to the privacy, user, sdk list and detailed
                    // list keys. Other types are ignored, and a later entry with a repeated type
                    // overwrites the earlier one.
                    response?.data?.forEach { config ->
                        if (config?.protocolType == 1) {
                            MmkvUtil.set("privacy_agreement", config?.protocolUrl)
                        }
                        if (config?.protocolType == 2) {
                            MmkvUtil.set("user_agreement", config?.protocolUrl)
                        }
                        if (config?.protocolType == 7) {
                            MmkvUtil.set("sdk_list_agreement", config?.protocolUrl)
                        }
                        if (config?.protocolType == 8) {
                            MmkvUtil.set("detailed_list_agreement", config?.protocolUrl)
                        }
                    }
                }
            } catch (e: Exception) {
            }
            ensureActive()
            loadWebView()
        }
    }

    private fun initWebView() {
        // The !! throws if the layout has no view with id webView, which would crash onCreate.
        findViewById<WebView>(R.id.webView)!!.settings.javaScriptEnabled = true //设置可执行的JavaScript
        findViewById<WebView>(R.id.webView)!!.settings.domStorageEnabled = true //设置缓存可用
        findViewById<WebView>(R.id.webView)!!.webViewClient = webViewClient //重写方法控制网页展示
        findViewById<WebView>(R.id.webView)!!.webChromeClient = webChromeClient //重写方法获取网页中的标题
        findViewById<WebView>(R.id.webView)!!.settings.javaScriptCanOpenWindowsAutomatically = true //允许JS自动打开新窗口
        findViewById<WebView>(R.id.webView)!!.settings.setAppCacheEnabled(false) //关闭AppCache
        // A cached copy of a page is used whenever one exists, even if it is old, and the network
        // is used only on a cache miss.
        findViewById<WebView>(R.id.webView)!!.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK //优先缓存加载
        findViewById<WebView>(R.id.webView)!!.settings.setSupportZoom(true) //支持缩放
        findViewById<WebView>(R.id.webView)!!.settings.useWideViewPort = true //将图片调整到适合webView的大小
        findViewById<WebView>(R.id.webView)!!.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN //自适应屏幕
        findViewById<WebView>(R.id.webView)!!.settings.displayZoomControls = true //显示缩放控件
        findViewById<WebView>(R.id.webView)!!.settings.defaultFontSize = 12 //默认字体大小设为12
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //仅在可调试的构建中开启WebView远程调试
            WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        }
    }

    /**
     * This property initialiser runs when the activity is constructed, before onCreate. The client
     * therefore already exists when initWebView assigns it.
     */
    val webChromeClient = object : WebChromeClient() {
        /**
         * 有传入标题时显示传入标题，否则显示网页标题
         */
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            // Each title callback rewrites the text, so a page that changes its title updates the
            // bar unless a title was passed in.
            if (!mInitTitle.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_title).text = mInitTitle
            } else {
                findViewById<TextView>(R.id.tv_title).text = title
            }
        }
    }

    /**
     * Setting even a plain WebViewClient makes links open inside this WebView instead of being
     * handed to another app.
     */
    val webViewClient = object : WebViewClient() {
    }

    private fun loadWebView() {
        // A key whose cached address is null or empty, and any unrecognised or null key, loads the
        // fixed fallback address.
        when (mUrl) {
            "user_agreement" -> {
                if (MmkvUtil.getString("user_agreement").isNullOrEmpty()) {
                    findViewById<WebView>(R.id.webView)?.loadUrl("https://error/")
                }else{
                    findViewById<WebView>(R.id.webView)?.loadUrl(MmkvUtil.getString("user_agreement"))
                }
            }

            "privacy_agreement" -> {
                if (MmkvUtil.getString("privacy_agreement").isNullOrEmpty()) {
                    findViewById<WebView>(R.id.webView)?.loadUrl("https://error/")
                }else{
                    findViewById<WebView>(R.id.webView)?.loadUrl(MmkvUtil.getString("privacy_agreement"))
                }
            }

            "sdk_list_agreement" -> {
                if (MmkvUtil.getString("sdk_list_agreement").isNullOrEmpty()) {
                    findViewById<WebView>(R.id.webView)?.loadUrl("https://error/")
                }else{
                    findViewById<WebView>(R.id.webView)?.loadUrl(MmkvUtil.getString("sdk_list_agreement"))
                }
            }

            "detailed_list_agreement" -> {
                if (MmkvUtil.getString("detailed_list_agreement").isNullOrEmpty()) {
                    findViewById<WebView>(R.id.webView)?.loadUrl("https://error/")
                }else{
                    findViewById<WebView>(R.id.webView)?.loadUrl(MmkvUtil.getString("detailed_list_agreement"))
                }
            }
            else -> {
                findViewById<WebView>(R.id.webView)?.loadUrl("https://error/")
            }
        }
    }

    /**
     * The single place that chooses the layout resource inflated in onCreate.
     */
    private fun setLayoutId(): Int {
        return R.layout.ac_web_d
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(R.id.webView)!!.resumeTimers() //恢复所有的WebView活动定时器，这个是全局的当前APP所有的WebView包括Service中的
        // These calls pair with the WebView's own pause state, and timers resume for every WebView
        // in the app.
        findViewById<WebView>(R.id.webView)!!.onResume() //恢复当前WebView
    }

    private fun initD() {
        // Without extras, mUrl stays null and mType stays 0. The fetch still runs, and loadWebView
        // then takes its else branch.
        var extras = intent.extras
        if (extras != null) {
            getBundleExtras(extras)
        }
        initViews()
    }

    fun initListener() {
        // The back arrow in the top bar closes the page outright.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key finishes the activity instead of going back through the WebView history.
        // super.onKeyDown still runs afterwards with the same event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish()
        }
        return super.onKeyDown(keyCode, event)
    }
}
