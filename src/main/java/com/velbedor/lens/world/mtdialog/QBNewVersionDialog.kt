package com.velbedor.lens.world.mtdialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.velbedor.lens.world.R
import com.velbedor.lens.world.app.click

/**
 * Offers a new version; the update button opens downloadUrl in the browser. A must-update offer
 * cannot be dismissed.
 */
class QBNewVersionDialog(
    context: Context,
    private val versionId: String,
    private val versionBody: String,
    private val downloadUrl: String,
    private val mustUpdate: Boolean
) : QBBaseDialog(context) {

    override fun getContentViewId() = R.layout.dialog_new_version

    override fun init() {
        setCancelable(!mustUpdate)
        findViewById<TextView>(R.id.tv_title).text = "发现新版本 V$versionId"
        findViewById<TextView>(R.id.tv_content).text = versionBody
        findViewById<TextView>(R.id.tv_sure).click {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
        }
        val cancel = findViewById<TextView>(R.id.tv_cancel)
        cancel.visibility = if (mustUpdate) View.GONE else View.VISIBLE
        cancel.click { dismiss() }
    }

    override fun setEnterAnim(): Void? = null

    override fun setExitAnim(): Void? = null

    override fun setWidthScale() = 0.8f
}
