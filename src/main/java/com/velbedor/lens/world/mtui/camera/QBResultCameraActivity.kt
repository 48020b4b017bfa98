/*
 * Shows a saved image whose path arrives in the "savePath" intent extra, lets the user save it
 * once to the media store and close the screen. initV loads the image with Glide and initD wires
 * the close and save buttons. savePicture registers the file, prepends its path to the "templates"
 * list in shared preferences, then posts mSavedTask to mHandler 2000 ms later. mSavedTask hides
 * the progress dialog and changes the button text, which switches the next tap to closing the
 * screen. onDestroy clears every pending handler callback.
 */
package com.velbedor.lens.world.mtui.camera

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.velbedor.lens.world.R
import com.velbedor.lens.world.mtdialog.QBQuitTipDialog
import com.velbedor.lens.world.mtui.base.BaseActivity
import com.velbedor.lens.world.util.RxUtils
import com.velbedor.lens.world.util.SharedPreUtils
import com.velbedor.lens.world.util.StatusBarUtil
import kotlinx.android.synthetic.main.ac_comic_camera_d.*

open class QBResultCameraActivity : BaseActivity() {

    // Holds the "savePath" extra; stays null when the extra is absent, and then a save tap does
    // nothing.
    var mImageUri: String? = null
    // Set at the start of savePicture and never reset, so each activity instance saves at most
    // once, even when the insert throws.
    var isSavePic : Boolean = false
    private var wmQuitTipDialog: QBQuitTipDialog? = null

    override fun initV(savedInstanceState: Bundle?) {
        StatusBarUtil.setPaddingSmart(this, rl_title)
        mImageUri = intent.getStringExtra("savePath")
        Glide.with(this).load(mImageUri).into(iv_now_picture)
    }

    override fun initD() {
        iv_close.setOnClickListener {
            // 弹窗
            if (wmQuitTipDialog == null) {
                // Created on the first close tap and reused; the listener is set again on every
                // tap.
                wmQuitTipDialog = QBQuitTipDialog(this)
            }
            wmQuitTipDialog!!.setOnSelectButtonListener(object : QBQuitTipDialog.OnSelectQuitListener {
                override fun sure() {
                    finish()
                }
            })
            wmQuitTipDialog!!.show()
        }


        RxUtils.doubleClick(tv_complte, object : RxUtils.OnEvent {

            override fun onEventClick() {
                // The button text doubles as state: "保存" saves, and once mSavedTask sets "完成"
                // the next tap closes the screen.
                if (tv_complte.text=="保存") {
                    if (mImageUri != null) {
                        if (!isSavePic) {
                            savePicture()
                        }
                    }
                } else {
                    finish()
                }

            }
        })

    }


    // Runs 2000 ms after savePicture posts it; setting "完成" makes the next save-button tap take
    // the finish() branch.
    private val mSavedTask = Runnable{
        dismissProgressDialog()
        tv_complte.text = "完成"
        Toast.makeText(this,"保存成功",Toast.LENGTH_SHORT).show()
    }

    private fun savePicture() {
        isSavePic = true
        //保存
        if (mImageUri != null) {
            showProgressDialog(R.string.saveing)
            try {
                var mContentValues = ContentValues()
                mContentValues.put(MediaStore.Images.Media.DATA, mImageUri)
                mContentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                // The !! throws if insert returns null; the catch below then skips the scan
                // broadcast.
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mContentValues)!!
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mImageUri)))
            } catch (e: Exception) {
                e.printStackTrace()
                dismissProgressDialog()
            }
            /**
             * 存入本地参数
             */
            var mPathLists = SharedPreUtils.getInstance().getDataList<String>("templates")
            // New paths go first: a stored list [a, b] becomes [p, a, b]; an empty result is
            // replaced by a fresh list holding only p.
            if (mPathLists.size > 0) {
                mPathLists.add(0, mImageUri!!)
            } else {
                mPathLists = ArrayList()
                mPathLists.add(mImageUri!!)
            }
            SharedPreUtils.getInstance().setDataList("templates", mPathLists)
            // Removing first keeps at most one pending mSavedTask.
            mHandler.removeCallbacks(mSavedTask)
            mHandler.postDelayed(mSavedTask,2000)
        }
    }



    private val mHandler = Handler()

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes all callbacks and messages, so mSavedTask cannot touch views after
        // destruction.
        mHandler.removeCallbacksAndMessages(null)
    }


    override fun setLayoutId(): Int {
        return R.layout.ac_comic_camera_d
    }
}
