/*
 * Confirms account deletion in one of two wordings chosen by step: step 1 shows the
 * confirm-deletion title with an OK label, and any other value shows the deletion-notice title
 * with a delete label. In both, a red phrase is rendered from inline HTML by Html.fromHtml. The
 * sure button calls the listener from setSureListen and then dismisses; cancel only dismisses. The
 * listener is read at tap time, so it may be set after init has run.
 */
package com.velbedor.lens.world.mtdialog

import android.animation.AnimatorSet
import android.content.Context
import android.text.Html
import android.widget.TextView
import com.velbedor.lens.world.R
import com.velbedor.lens.world.app.click

class QBDeleteDialog(context: Context,private var step: Int) : QBBaseDialog(context) {

    var onClickListen: OnClickListen? = null

    override fun getContentViewId(): Int {
        return R.layout.dialog_delete
    }

    override fun setEnterAnim(): AnimatorSet? {
        return null
    }

    override fun setExitAnim(): AnimatorSet? {
        return null
    }

    override fun setWidthScale(): Float {
        return 0.8f
    }

    override fun init() {
        if (step == 1) {
            findViewById<TextView>(R.id.tv_sure).text = "确定"
            findViewById<TextView>(R.id.tv_title).text = "确认注销"
            // The font tag becomes a colored span, so only the quoted phrase is shown in red.
            findViewById<TextView>(R.id.tv_content).text = Html.fromHtml("我们将<font color=\"#FF3E3E\">彻底删除你的相关信息</font>，一旦删除将不可恢复，请确认是否注销")
        }else{
            findViewById<TextView>(R.id.tv_sure).text = "注销"
            findViewById<TextView>(R.id.tv_title).text = "注销提示"
            findViewById<TextView>(R.id.tv_content).text = Html.fromHtml("注销账号是<font color=\"#FF3E3E\">不可恢复的操作，</font>操作之前请确认与账号相关的服务均可进行妥善处理")
        }
        findViewById<TextView>(R.id.tv_sure).click{
            // With no listener set, the tap just closes the dialog.
            onClickListen?.onClickAgree()
            dismiss()
        }
        findViewById<TextView>(R.id.tv_cancel).click{
            dismiss()
        }
    }

    fun setSureListen(onClickListen: OnClickListen) {
        this.onClickListen = onClickListen
    }

    interface OnClickListen {
        fun onClickAgree()
    }

}
