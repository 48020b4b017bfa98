package com.velbedor.lens.world.mtui.base

import android.app.ProgressDialog
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.velbedor.lens.world.util.XIActivityUtil

abstract class BaseActivity : AppCompatActivity() {

    private var progressDialog: ProgressDialog? = null

    abstract fun setLayoutId(): Int

    abstract fun initV(savedInstanceState: Bundle?)

    abstract fun initD()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(setLayoutId())
        XIActivityUtil.INSTANCE.addActivity(this)
        initV(savedInstanceState)
        initD()
    }

    fun showProgressDialog(@StringRes message: Int) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
            progressDialog!!.setCancelable(false)
        }
        progressDialog!!.setMessage(getString(message))
        progressDialog!!.show()
    }

    fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    override fun onDestroy() {
        dismissProgressDialog()
        XIActivityUtil.INSTANCE.removeActivity(this)
        super.onDestroy()
    }
}
