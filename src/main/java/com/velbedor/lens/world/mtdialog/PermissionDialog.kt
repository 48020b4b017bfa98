/*
 * Shows a full-screen explanation of a permission request, with the wording chosen by code: "0"
 * for device permission, "1" for storage. show and dismiss share one flag per code, so after an
 * instance is dismissed under "0" or "1", later show calls on it do nothing. A code other than
 * these two is never shown. The back key finishes the owner activity instead of closing the
 * dialog.
 */
package com.velbedor.lens.world.mtdialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.TextView
import com.velbedor.lens.world.R

/**
 * 权限说明弹窗
 */
class PermissionDialog(context: Context, code: String?) : Dialog(context) {

    /**
     * Set by dismiss when code is "0"; isDismiss1 does the same for "1". Neither flag is ever
     * reset.
     */
    private var isDismiss = false

    private var isDismiss1 = false

    /**
     * The "0" default is replaced in init by the constructor argument, which may be null; null
     * matches no branch in show, so such a dialog never appears.
     */
    private var code: String? = "0"

    init {
        this.code = code
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_dialog_permission)
        window!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#80000000")))
        // Full-size layout, so the colored background covers the whole screen behind the content.
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        initView()
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        // Any code other than "0" or "1" leaves the layout's own text in place.
        if(code == "0"){//读取设备权限
            findViewById<TextView>(R.id.tv_permission_name).text = "设备权限"
            findViewById<TextView>(R.id.tv_permission_content).text = "用于识别设备，进行设备安全保障等功能"
        }else if(code == "1"){//读取存储权限
            findViewById<TextView>(R.id.tv_permission_name).text = "存储权限"
            findViewById<TextView>(R.id.tv_permission_content).text = "用于缓存图片，存储相关必要信息"
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ownerActivity?.finish()
        }
        // Returning true consumes every key, so back never triggers the normal dialog cancel.
        return true
    }



    override fun show(){
        Log.e("Permissdialog","show:${System.currentTimeMillis()} code = ${code}")
        if(code == "0"){//读取设备权限
            if(isDismiss) return
            // initView runs again after super.show, so the texts are filled on every show.
            super.show()
            initView()
        }else if(code == "1"){//读取存储权限
            if(isDismiss1) return
            super.show()
            initView()
        }
    }

    override fun dismiss() {
        Log.e("Permissdialog","dismiss:${System.currentTimeMillis()} code = ${code}")
        if(code == "0"){//读取设备权限
            isDismiss = true

        }else if(code == "1"){//读取存储权限
            isDismiss1 = true
        }
        super.dismiss()
    }
}
