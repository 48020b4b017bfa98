// Stand-in for the com.jljz.ok.utils helpers (ToastUtils, AppUtils, SPUtils, SpanUtils), written for this project's callers.
package com.jljz.ok.utils

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.widget.TextView
import android.widget.Toast

/** The running Application, found via ActivityThread.currentApplication() (no init call needed). */
internal val appContext: Application
    get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application

object ToastUtils {
    @JvmStatic fun showShort(text: CharSequence?) = show(text, Toast.LENGTH_SHORT)

    @JvmStatic fun showLong(text: CharSequence?) = show(text, Toast.LENGTH_LONG)

    private fun show(text: CharSequence?, duration: Int) {
        val task = Runnable { Toast.makeText(appContext, text ?: "", duration).show() }
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else Handler(Looper.getMainLooper()).post(task)
    }
}

object AppUtils {
    /** The app's versionName, or "" when it cannot be read. */
    @Suppress("DEPRECATION")
    @JvmStatic fun getAppVersionName(): String = try {
        val app = appContext
        app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }
}

/** Reads the default preferences file "spUtils". */
class SPUtils private constructor(private val prefs: SharedPreferences) {
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    companion object {
        @JvmStatic fun getInstance(): SPUtils =
            SPUtils(appContext.getSharedPreferences("spUtils", Context.MODE_PRIVATE))
    }
}

/** Collects appended text; create() puts it on the TextView and returns it. */
class SpanUtils private constructor(private val view: TextView) {
    private val builder = SpannableStringBuilder()

    fun append(text: CharSequence?): SpanUtils = apply { builder.append(text ?: "") }

    fun create(): SpannableStringBuilder = builder.also { view.text = it }

    companion object {
        @JvmStatic fun with(textView: TextView): SpanUtils = SpanUtils(textView)
    }
}
