package com.velbedor.lens.world.app

import android.os.SystemClock
import android.view.View
import com.velbedor.lens.world.R

/**
 * Taps on the same view closer together than this are dropped.
 */
const val LAZY_CLICK_WINDOW = 500L

/**
 * True when the last accepted tap on v lies at least LAZY_CLICK_WINDOW ms back; the accepted time
 * is kept in the view's tag.
 */
fun clickEnable(v: View): Boolean {
    val now = SystemClock.elapsedRealtime()
    val last = v.getTag(R.id.lazy_click_time) as Long?
    if (last != null && now - last < LAZY_CLICK_WINDOW) return false
    v.setTag(R.id.lazy_click_time, now)
    return true
}

fun View.click(block: (View) -> Unit) {
    setOnClickListener(object : OnLazyClickListener {
        override fun onLazyClick(v: View) = block(v)
    })
}
