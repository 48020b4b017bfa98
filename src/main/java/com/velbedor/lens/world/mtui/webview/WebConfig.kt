/*
 * Starts WeActivity with an explicit intent carrying the url key, title and type. The three
 * constants are the extra names that getBundleExtras reads back.
 */
package com.velbedor.lens.world.mtui.webview

import android.content.Context
import android.content.Intent

object WebConfig {

    /**
     * 页面标题
     */
    const val ARG_TITLE = "title"

    /**
     * 页面的url
     */
    const val ARG_URL = "url"

    /**
     * 类型
     */
    const val ARG_TYPE = "type"

    /**
     * 显示网页
     *
     * @param context 上下文
     * @param url    地址
     * @param title  标题
     */
    fun showWeb(context: Context?, url: String?, title: String?,type: Int = 0) {
        val intent = Intent()
        intent.putExtra(ARG_URL, url)
        intent.putExtra(ARG_TITLE, title)
        intent.putExtra(ARG_TYPE, type)
        // A null context throws here, before any activity is started.
        intent.setClass(context!!, WeActivity::class.java)
        context.startActivity(intent)
    }
}
