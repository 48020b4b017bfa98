package com.velbedor.lens.world.util

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.core.view.WindowCompat

object StatusBarUtil {

    /**
     * Adds the status bar height above the view's content; a view of fixed height grows by as much.
     */
    fun setPaddingSmart(context: Context, view: View) {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        val height = if (id > 0) context.resources.getDimensionPixelSize(id) else 0
        view.layoutParams?.takeIf { it.height > 0 }?.let { it.height += height }
        view.setPadding(view.paddingLeft, view.paddingTop + height, view.paddingRight, view.paddingBottom)
    }

    /**
     * dark: dark status-bar icons (for light backgrounds); otherwise light ones.
     */
    fun darkMode(activity: Activity, dark: Boolean = true) {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            .isAppearanceLightStatusBars = dark
    }
}
