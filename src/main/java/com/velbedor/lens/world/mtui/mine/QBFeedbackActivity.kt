package com.velbedor.lens.world.mtui.mine

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.jljz.ok.utils.ToastUtils
import com.velbedor.lens.world.R
import com.velbedor.lens.world.model.FeedbackViewModel
import com.velbedor.lens.world.mtui.base.BaseVMActivity
import com.velbedor.lens.world.util.RxUtils
import org.koin.androidx.viewmodel.ext.android.getViewModel

class QBFeedbackActivity : BaseVMActivity<FeedbackViewModel>() {

    override fun setLayoutId() = R.layout.ac_feedback

    override fun initVM(): FeedbackViewModel = getViewModel()

    override fun initV(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    override fun initD() {
        RxUtils.doubleClick(findViewById<TextView>(R.id.tv_submit), object : RxUtils.OnEvent {
            override fun onEventClick() {
                val content = findViewById<EditText>(R.id.et_content).text.toString().trim()
                if (content.isEmpty()) {
                    ToastUtils.showShort("请输入反馈内容")
                } else {
                    mViewModel.submit(content)
                }
            }
        })
    }

    override fun startObserve() {
        mViewModel.result.observe(this) {
            if (it?.code == 200) {
                ToastUtils.showShort("提交成功，感谢您的反馈")
                finish()
            } else {
                ToastUtils.showShort("提交失败，请稍后再试")
            }
        }
    }
}
