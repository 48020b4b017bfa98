/*
 * Shows a permission tip with two buttons. The button with id bt_cancle calls sure on the listener
 * from setOnSelectButtonListener and then dismisses. bt_quit only dismisses.
 */
package com.velbedor.lens.world.mtdialog

import android.content.Context
import android.widget.TextView
import com.velbedor.lens.world.R

class QBPermissionsTipDialogD(context: Context) : QBBaseDialog(context) {
    private val contentViewId = R.layout.dialog_permission_tip_d
    var tcontext: Context? = context
    var listener: OnSelectQuitListener? = null
    override fun init() {
        // The id here is bt_cancle, yet this button is the one that reports sure to the listener.
        findViewById<TextView>(R.id.bt_cancle).setOnClickListener {
            if (listener != null) {
                listener?.sure()
            }
            dismiss()
        }
        findViewById<TextView>(R.id.bt_quit).setOnClickListener { dismiss() }
    }

    override fun getContentViewId(): Int {
        return contentViewId
    }

    fun setOnSelectButtonListener(listener: OnSelectQuitListener?) {
        this.listener = listener
    }

    override fun setEnterAnim(): Void? {
        return null
    }

    override fun setExitAnim(): Void? {
        return null
    }

    override fun setWidthScale(): Float {
        return 0.8f
    }

    interface OnSelectQuitListener {
        fun sure()
    }
}
