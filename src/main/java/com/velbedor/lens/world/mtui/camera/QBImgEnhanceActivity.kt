package com.velbedor.lens.world.mtui.camera

import android.os.Bundle
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.velbedor.lens.world.R

/**
 * The contrast-enhanced result ("savePath") beside the original ("firstImage"); saving works as on
 * the result screen.
 */
class QBImgEnhanceActivity : QBResultCameraActivity() {

    override fun setLayoutId() = R.layout.ac_img_enhance

    override fun initV(savedInstanceState: Bundle?) {
        super.initV(savedInstanceState)
        Glide.with(this).load(intent.getStringExtra("firstImage")).into(findViewById<ImageView>(R.id.iv_first_picture))
    }
}
