package com.velbedor.lens.world.mtui.mine

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.jljz.ok.utils.AppUtils
import com.velbedor.lens.world.R
import com.velbedor.lens.world.mtui.base.BaseActivity

class QBAboutUsActivity : BaseActivity() {

    override fun setLayoutId() = R.layout.ac_about_us

    override fun initV(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tv_version).text = "V " + AppUtils.getAppVersionName()
    }

    override fun initD() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }
}
