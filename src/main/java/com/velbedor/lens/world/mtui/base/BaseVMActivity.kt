package com.velbedor.lens.world.mtui.base

import android.os.Bundle
import androidx.lifecycle.ViewModel

abstract class BaseVMActivity<VM : ViewModel> : BaseActivity() {

    lateinit var mViewModel: VM

    abstract fun initVM(): VM

    abstract fun startObserve()

    /**
     * The view model exists before initV and initD run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        mViewModel = initVM()
        super.onCreate(savedInstanceState)
        startObserve()
    }
}
