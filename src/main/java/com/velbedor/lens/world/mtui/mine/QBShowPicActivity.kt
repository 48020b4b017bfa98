package com.velbedor.lens.world.mtui.mine

import android.os.Bundle
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.velbedor.lens.world.R
import com.velbedor.lens.world.mtui.base.BaseActivity

/**
 * Shows the picture at extra "url" full screen.
 */
class QBShowPicActivity : BaseActivity() {

    override fun setLayoutId() = R.layout.ac_show_pic

    override fun initV(savedInstanceState: Bundle?) {
        Glide.with(this).load(intent.getStringExtra("url")).into(findViewById<ImageView>(R.id.iv_pic))
    }

    override fun initD() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }
}
