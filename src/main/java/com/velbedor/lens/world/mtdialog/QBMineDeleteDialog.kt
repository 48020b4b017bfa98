/*
 * Asks the user to confirm a deletion. bt_sure calls sure on the listener from
 * setOnSelectButtonListener and then dismisses; bt_cancel only dismisses.
 */
package com.velbedor.lens.world.mtdialog

import android.content.Context
import android.widget.TextView
import com.velbedor.lens.world.R

class QBMineDeleteDialog(context: Context) : QBBaseDialog(context) {
    private val contentViewId = R.layout.dialog_mine_delete_d
    var tcontext: Context? = context
    var listener: OnSelectQuitListener? = null
    override fun init() {
        findViewById<TextView>(R.id.bt_sure).setOnClickListener {
            // A null listener skips the callback but still dismisses.
            if (listener != null) {
                listener?.sure()
            }
            dismiss()
        }
        findViewById<TextView>(R.id.bt_cancel).setOnClickListener { dismiss() }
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
