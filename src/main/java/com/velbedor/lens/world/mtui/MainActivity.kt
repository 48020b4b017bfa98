package com.velbedor.lens.world.mtui

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.velbedor.lens.world.R
import com.velbedor.lens.world.app.click
import com.velbedor.lens.world.mtui.base.BaseActivity
import com.velbedor.lens.world.mtui.mine.MeFragment
import com.velbedor.lens.world.mtui.mine.SettingActivity

/**
 * The picture list, with the settings entry and the five effect entries above it.
 */
class MainActivity : BaseActivity() {

    lateinit var meFragment: MeFragment

    override fun setLayoutId() = R.layout.ac_main

    override fun initV(savedInstanceState: Bundle?) {
        meFragment = supportFragmentManager.findFragmentById(R.id.me_fragment) as MeFragment
    }

    override fun initD() {
        findViewById<View>(R.id.tv_setting).click { startActivity(Intent(this, SettingActivity::class.java)) }
        // Effect types 1 cartoon, 2 anime selfie, 3 colourize, 4 dehaze, 5 contrast enhance
        listOf(R.id.tv_cartoon, R.id.tv_anime, R.id.tv_colourize, R.id.tv_dehaze, R.id.tv_contrast)
            .forEachIndexed { i, id -> findViewById<View>(id).click { meFragment.checkAndRequestPermission(i + 1) } }
    }
}
