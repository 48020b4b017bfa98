package com.velbedor.lens.world.mtdialog

import android.content.Context
import android.widget.TextView
import com.velbedor.lens.world.R
import com.velbedor.lens.world.app.click

/**
 * Asks whether to leave the result without saving it.
 */
class QBQuitTipDialog(context: Context) : QBBaseDialog(context) {

    var listener: OnSelectQuitListener? = null

    override fun getContentViewId() = R.layout.dialog_quit_tip

    override fun init() {
        findViewById<TextView>(R.id.tv_sure).click {
            listener?.sure()
            dismiss()
        }
        findViewById<TextView>(R.id.tv_cancel).click { dismiss() }
    }

    fun setOnSelectButtonListener(listener: OnSelectQuitListener?) {
        this.listener = listener
    }

    override fun setEnterAnim(): Void? = null

    override fun setExitAnim(): Void? = null

    override fun setWidthScale() = 0.8f

    interface OnSelectQuitListener {
        fun sure()
    }
}
