/*
 * Runs the settings screen. Each row's click goes through RxUtils.doubleClick to an activity, a
 * web page, an update check or a confirmation dialog. The update check is sent through
 * MainViewModel.getMainUpdate, and the answer comes back through the data observer in
 * startObserve, which shows either a version dialog or a toast. Account cancellation takes two
 * QBDeleteDialog steps (type 0, then 1), and agreement withdrawal takes one QBDeleteUserDialog.
 * Both paths end by posting mResetTask to a main-thread Handler with a 3 second delay.
 */
package com.velbedor.lens.world.mtui.mine

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.velbedor.lens.world.R
import com.velbedor.lens.world.bean.QBUpdateInfoBean
import com.velbedor.lens.world.bean.QBUpdateRequest
import com.velbedor.lens.world.config.QBGlobalConfig
import com.velbedor.lens.world.model.MainViewModel
import com.velbedor.lens.world.mtdialog.QBDeleteDialog
import com.velbedor.lens.world.mtdialog.QBDeleteUserDialog
import com.velbedor.lens.world.mtdialog.QBNewVersionDialog
import com.velbedor.lens.world.mtui.base.BaseVMActivity
import com.velbedor.lens.world.mtui.webview.WebConfig
import com.velbedor.lens.world.util.AppSizeUtils
import com.velbedor.lens.world.util.ChannelUtil
import com.velbedor.lens.world.util.MmkvUtil
import com.velbedor.lens.world.util.RxUtils
import com.velbedor.lens.world.util.SharedPreUtils
import com.velbedor.lens.world.util.StatusBarUtil
import com.velbedor.lens.world.util.XIActivityUtil
import com.jljz.ok.utils.AppUtils
import com.jljz.ok.utils.ToastUtils
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel

class SettingActivity : BaseVMActivity<MainViewModel>() {

    override fun setLayoutId() = R.layout.ac_mine_d

    /**
     * Each update response that calls for an update builds a new dialog here, replacing the
     * previous reference.
     */
    private var versionDialogWm: QBNewVersionDialog? = null;

    override fun initV(savedInstanceState: Bundle?) {
        StatusBarUtil.setPaddingSmart(this, findViewById(R.id.rl_pro_top))
        StatusBarUtil.darkMode(this, false)
        findViewById<TextView>(R.id.tv_version).text = "V " + AppUtils.getAppVersionName()


        RxUtils.doubleClick(findViewById(R.id.rl_about), object : RxUtils.OnEvent {
            override fun onEventClick() {
                startActivity<QBAboutUsActivity>()
            }
        })

        // The initial state is set before the listener is attached, so loading the stored
        // "person_p" value does not trigger a write back to MMKV.
        findViewById<CheckBox>(R.id.cb_switch).isChecked = MmkvUtil.getBoolean("person_p")
        findViewById<CheckBox>(R.id.cb_switch).setOnCheckedChangeListener { buttonView, isChecked ->
            MmkvUtil.set("person_p", isChecked)
        }


        RxUtils.doubleClick(findViewById(R.id.rl_ys), object : RxUtils.OnEvent {
            override fun onEventClick() {
                WebConfig.showWeb(this@SettingActivity, "privacy_agreement", "隐私政策", 0)
            }
        })

        RxUtils.doubleClick(findViewById(R.id.rl_xy), object : RxUtils.OnEvent {
            override fun onEventClick() {
                WebConfig.showWeb(this@SettingActivity, "user_agreement", "用户协议", 0)
            }
        })

        RxUtils.doubleClick(findViewById(R.id.rl_fb), object : RxUtils.OnEvent {
            override fun onEventClick() {
                startActivity<QBFeedbackActivity>()
            }
        })

        RxUtils.doubleClick(findViewById(R.id.iv_back), object : RxUtils.OnEvent {
            override fun onEventClick() {
                finish()
            }
        })

        RxUtils.doubleClick(findViewById(R.id.rl_update), object : RxUtils.OnEvent {
            override fun onEventClick() {
                // The request is rebuilt on every click with a fixed source and config key plus
                // the current channel. The result is not returned here; it arrives later through
                // the observer in startObserve.
                var request = QBUpdateRequest()
                request.appSource = "gf_camera_jtsj"
                request.channelName = ChannelUtil.getChannel(this@SettingActivity)
                request.configKey = "version_message_info"
                mViewModel.getMainUpdate(request)
            }
        })


        RxUtils.doubleClick(findViewById(R.id.rl_delete), object : RxUtils.OnEvent {
            override fun onEventClick() {
                // The dialog is created once and reused. setSureListen runs on every click and
                // replaces the previous listener rather than adding another.
                if (null == unRegistAccountDialog) {
                    unRegistAccountDialog = QBDeleteDialog(this@SettingActivity, 0)
                }
                unRegistAccountDialog!!.run {
                    setSureListen(object : QBDeleteDialog.OnClickListen {
                        override fun onClickAgree() {
                            // Agreeing here only opens the second confirmation. No data is cleared
                            // until the second dialog is also agreed to.
                            showUnRegistAccountTwo()
                        }
                    })
                }
                unRegistAccountDialog!!.show()
            }
        })

        RxUtils.doubleClick(findViewById(R.id.rl_delete_user), object : RxUtils.OnEvent {
            override fun onEventClick() {
                if (null == deleteUserDialog) {
                    deleteUserDialog = QBDeleteUserDialog(this@SettingActivity)
                }
                deleteUserDialog!!.run {
                    setSureListen(object : QBDeleteUserDialog.OnClickListen {
                        override fun onClickSure() {
                            Toast.makeText(this@SettingActivity, "已撤销协议，3s后将自动退出应用", Toast.LENGTH_SHORT).show()
                            // This delay matches the 3s promised in the toast text, so the two
                            // must change together.
                            mHandler.postDelayed(mResetTask, 3000L)
                        }
                    })
                }
                deleteUserDialog!!.show()
            }
        })


    }

    /**
     * Second cancellation step, built lazily with type 1. Only its agree button schedules the
     * reset.
     */
    fun showUnRegistAccountTwo() {
        if (null == unRegistAccountDialogTwo) {
            unRegistAccountDialogTwo = QBDeleteDialog(this, 1)
        }
        unRegistAccountDialogTwo!!.run {
            setSureListen(object : QBDeleteDialog.OnClickListen {
                override fun onClickAgree() {
                    Toast.makeText(this@SettingActivity, "已注销，3s后将自动退出应用", Toast.LENGTH_SHORT).show()
                    mHandler.postDelayed(mResetTask, 3000L)
                }
            })
        }
        unRegistAccountDialogTwo!!.show()
    }


    override fun initVM(): MainViewModel = getViewModel()

    override fun initD() {
    }

    override fun startObserve() {
        mViewModel?.run {
            data.observe(this@SettingActivity) {
                // configValue is parsed before status is checked, but the parsed bean is used only
                // when status is 1.
                var mPopBean = Gson().fromJson(it.configValue, QBUpdateInfoBean::class.java)
                if(it.status == 1){
                    // If status is 1 but the bean or its versionId is null, neither a dialog nor a
                    // toast appears.
                    if(mPopBean != null && mPopBean.versionId != null){
                        // isUpdata compares the installed version name with versionId. When it
                        // returns true, the dialog gets the version, body, download URL and
                        // mustUpdate flag, each asserted non-null with !!.
                        if(AppSizeUtils.isUpdata(AppUtils.getAppVersionName(),mPopBean.versionId!!)){
                            versionDialogWm = QBNewVersionDialog(this@SettingActivity,mPopBean.versionId!!,mPopBean.versionBody!!,mPopBean.downloadUrl!!,mPopBean.mustUpdate!!)
                            versionDialogWm!!.show()
                        }else{
                            ToastUtils.showShort("您已是最新版本")
                        }
                    }

                }else{
                    ToastUtils.showShort("您已是最新版本")
                }
            }
        }

    }


    /**
     * This Handler is bound to the main looper, so mResetTask runs on the UI thread. Both
     * cancellation paths share it.
     */
    private var mHandler = Handler(Looper.getMainLooper())
    private var unRegistAccountDialog: QBDeleteDialog? = null
    private var unRegistAccountDialogTwo: QBDeleteDialog? = null
    private var deleteUserDialog: QBDeleteUserDialog? = null

    // Clears the stored agreement and local data, then closes all activities
    val mResetTask = Runnable {
        // Clears every pending post on this Handler. If both paths scheduled a reset, the second
        // queued copy is dropped, so the reset runs once.
        mHandler.removeCallbacksAndMessages(null)
        MmkvUtil.set("permission", 0L)
        QBGlobalConfig.saveAgreement(false)
        MmkvUtil.set("person_p", false)
        SharedPreUtils.getInstance().clearAllData()
        // Activities are closed last, after all stored flags and preferences have been cleared.
        XIActivityUtil.INSTANCE.popAllActivity()
    }
}
