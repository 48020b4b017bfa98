package com.velbedor.lens.world.mtdialog

import android.content.Context
import android.widget.TextView
import com.velbedor.lens.world.R
import com.velbedor.lens.world.app.click

/**
 * Tips on using the camera.
 */
class QBTakeCameraUseDialog(context: Context) : QBBaseDialog(context) {

    override fun getContentViewId() = R.layout.dialog_take_camera_use

    override fun init() {
        findViewById<TextView>(R.id.tv_sure).click { dismiss() }
    }

    override fun setEnterAnim(): Void? = null

    override fun setExitAnim(): Void? = null

    override fun setWidthScale() = 0.8f
}
