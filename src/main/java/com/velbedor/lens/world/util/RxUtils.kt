package com.velbedor.lens.world.util

import android.view.View
import com.velbedor.lens.world.app.click

/**
 * Click handling that drops repeated taps inside the lazy-click window.
 */
object RxUtils {

    interface OnEvent {
        fun onEventClick()
    }

    fun doubleClick(view: View, onEvent: OnEvent) {
        view.click { onEvent.onEventClick() }
    }

    @JvmName("viewDoubleClick")
    fun View.doubleClick(onEvent: OnEvent) = doubleClick(this, onEvent)
}
