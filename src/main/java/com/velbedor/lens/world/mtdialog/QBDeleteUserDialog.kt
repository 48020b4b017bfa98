/*
 * Asks the user to confirm withdrawing consent to the privacy policy and user agreement. The body
 * text is assembled with SpanUtils from fixed fragments, with the app name from string resources
 * inserted three times. The sure button calls onClickSure on the listener from setSureListen and
 * then dismisses. Cancel only dismisses. Because the listener is looked up at tap time, it can be
 * attached any time before the user taps.
 */
package com.velbedor.lens.world.mtdialog

import android.animation.AnimatorSet
import android.content.Context
import android.widget.TextView
import com.velbedor.lens.world.R
import com.velbedor.lens.world.app.click
import com.jljz.ok.utils.SpanUtils

class QBDeleteUserDialog(context: Context) : QBBaseDialog(context) {

    var onClickListen: OnClickListen? = null

    override fun getContentViewId(): Int {
        return R.layout.dialog_delete_user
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
        findViewById<TextView>(R.id.tv_sure).click{
            onClickListen?.onClickSure()
            dismiss()
        }
        findViewById<TextView>(R.id.tv_cancel).click{
            dismiss()
        }
        // The fragments are appended in order, and create is called once at the end.
        SpanUtils.with(findViewById<TextView>(R.id.tv_content))
            .append("撤销同意隐私政策及用户协议后，将清空当前所有信息并退出应用。如果您撤回对")
            .append(context.getString(R.string.app_name))
            .append("隐私政策的同意，我们将会停止收集您的个人信息，并按照法律规定删除应用所收集的个人信息，但其他法律法规对于个人信息保存期限有明确规定的除外。因为")
            .append(context.getString(R.string.app_name))
            .append("服务的提供依赖于必要的个人信息收集，如您撤销同意，则视为您不同意我们继续向您提供")
            .append(context.getString(R.string.app_name))
            .append("的服务。确定撤销?")
            .create()
    }

    fun setSureListen(onClickListen: OnClickListen) {
        this.onClickListen = onClickListen
    }

    interface OnClickListen {
        fun onClickSure()
    }

}
