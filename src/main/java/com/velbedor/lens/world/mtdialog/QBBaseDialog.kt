package com.velbedor.lens.world.mtdialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup

abstract class QBBaseDialog(context: Context) : Dialog(context) {

    abstract fun getContentViewId(): Int

    /** Sets up the views once the content is in place. */
    abstract fun init()

    /** Share of the screen width that the dialog takes. */
    abstract fun setWidthScale(): Float

    /** Animations of the dialogs; the return type is left open to each dialog. */
    abstract fun setEnterAnim(): Any?

    abstract fun setExitAnim(): Any?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getContentViewId())
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout((context.resources.displayMetrics.widthPixels * setWidthScale()).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT)
        init()
    }
}
