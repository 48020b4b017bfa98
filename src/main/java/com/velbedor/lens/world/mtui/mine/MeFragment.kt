/*
 * Shows the pictures the user has saved in a three-column grid, lets them select and delete some,
 * and asks for storage and camera permissions before opening the camera or picture-picking
 * screens. getData rebuilds dataList from the "templates" string list in SharedPreUtils, keeps
 * only paths whose file exists, and hands the list to the adapter. onResume, pull-to-refresh and a
 * confirmed delete all reload through getData. Edit mode is shared state: isEdit,
 * chooseDeletePicture and the adapter's own per-position selection flags have to change together.
 * getData needs the adapter that initFView creates, which is why onResume checks it for null.
 */
package com.velbedor.lens.world.mtui.mine

import android.Manifest
import android.content.Intent
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.velbedor.lens.world.R
import com.velbedor.lens.world.adapter.QBMinePictureAdapter
import com.velbedor.lens.world.bean.QBMinePicBean
import com.velbedor.lens.world.mtdialog.QBMineDeleteDialog
import com.velbedor.lens.world.mtdialog.QBPermissionsTipDialogD
import com.velbedor.lens.world.mtui.base.BaseFragment
import com.velbedor.lens.world.mtui.camera.QBSelectPictureActivity
import com.velbedor.lens.world.mtui.camera.QBTakeCamActivity
import com.velbedor.lens.world.util.PermissionUtil
import com.velbedor.lens.world.util.RxUtils
import com.velbedor.lens.world.util.SharedPreUtils
import com.velbedor.lens.world.util.StatusBarUtil
import com.jljz.ok.utils.ToastUtils
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.mine_fragment_d.*
import java.io.File

class MeFragment : BaseFragment() {

    /**
     * When true, tapping an item toggles its selection for deletion instead of opening the
     * picture.
     */
    var isEdit = false
    var dMinePictureAdapter: QBMinePictureAdapter? = null
    var wmMineDeleteDialog: QBMineDeleteDialog? = null

    override fun onResume() {
        super.onResume()
        // The adapter stays null until initFView has run, so a resume before view setup skips the
        // reload.
        if (dMinePictureAdapter != null) {
            getData()
        }
    }

    private val handler = Handler()

    override fun onDestroyView() {
        // Drops the pending refresh reload so it cannot touch the fragment's views after they are
        // destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    private var wmPermissionsDialog: QBPermissionsTipDialogD? = null
    override fun setLayoutResId(): Int {
        return R.layout.mine_fragment_d
    }
    private var requestType = 1
    /**
     * All three are requested in one requestEachCombined call, so a single combined result covers
     * them.
     */
    val requiredPermissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA
    )

    /**
     * Paths chosen for deletion, kept in step with the adapter's selection flags. The set is
     * cleared whenever edit mode ends, a delete finishes or the list becomes empty.
     */
    val chooseDeletePicture: MutableList<String> = ArrayList<String>()
    /**
     * Backing list given to the adapter. getData clears it and refills it in place.
     */
    var dataList: MutableList<QBMinePicBean> = ArrayList<QBMinePicBean>()

    override fun initFView() {
        StatusBarUtil.setPaddingSmart(this.activity!!, rl)
        StatusBarUtil.darkMode(this.activity!!)
        val layoutManager = GridLayoutManager(this.activity!!, 3)
        rv_mine_fragment.setLayoutManager(layoutManager)
        dMinePictureAdapter = QBMinePictureAdapter(this.activity!!, dataList)
        rv_mine_fragment.setAdapter(dMinePictureAdapter)
        // The adapter shows this view whenever dataList is empty.
        var emptyView = LayoutInflater.from(activity).inflate(R.layout.layout_list_tip_d, null)
        var tvTip = emptyView.findViewById<TextView>(R.id.tv_tip)
        tvTip.setText("暂无照片内容\n快去首页试用特色相机吧")
        dMinePictureAdapter!!.setEmptyView(emptyView)
        dMinePictureAdapter!!.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                // adapter.data holds the QBMinePicBean items that getData builds, so the cast
                // holds for this adapter.
                var minePicBean = adapter.data[position] as QBMinePicBean
                if (isEdit) {
                    // Selection is keyed by path. Tapping a selected picture removes it from the
                    // set, otherwise it is added, and the adapter flag for the same position is
                    // updated to match.
                    if (chooseDeletePicture.contains(minePicBean.picUrl)) {
                        chooseDeletePicture.remove(minePicBean.picUrl)
                        dMinePictureAdapter!!.deleteChooseDeletePicture(position)
                    } else {
                        chooseDeletePicture.add(minePicBean.picUrl!!)
                        dMinePictureAdapter!!.setChooseDeletePicture(position, true)
                    }
                    dMinePictureAdapter!!.notifyItemChanged(position)
                    if (chooseDeletePicture.size == 0) {
                        tv_delete_number.setText("未选择照片")
                    } else {
                        // The label shows the current selection count, for example 2 after two
                        // pictures are picked.
                        tv_delete_number.setText("选择" + chooseDeletePicture.size + "张照片")
                    }
                } else {
                    // Outside edit mode a tap opens the full picture and passes its path as "url".
                    startActivity(
                        Intent(context!!, QBShowPicActivity::class.java)
                            .putExtra("url", minePicBean.picUrl)
                    )
                }
            }
        })
        getData()
    }

    /**
     * Reloads the grid from the stored path list. A path whose file no longer exists is skipped
     * but stays in storage, so three stored paths with one missing file give two grid items. The
     * adapter must already exist.
     */
    fun getData() {
        dataList.clear()
        var templateList = SharedPreUtils.getInstance().getDataList<String>("templates")
        for (item in templateList) {
            var minePicBean = QBMinePicBean()
            var file = File(item)
            if (file.exists()) {
                minePicBean.picUrl = item
                dataList.add(minePicBean)
            }
        }
        // With nothing to show, edit mode is forced off and the selection is reset, so the hidden
        // edit button cannot be left in its cancel state.
        if (dataList.size == 0) {
            isEdit = false
            tv_edit.visibility = View.GONE
            tv_edit.setText("编辑")
            tv_edit.setBackgroundDrawable(resources.getDrawable(R.drawable.jtsj_shape_primary_r20))
            rl_delete.visibility = View.GONE
            tv_delete_number.setText("未选择照片")
            dMinePictureAdapter!!.isEdit(false)
            dMinePictureAdapter!!.setAllPictureNoChoose()
            chooseDeletePicture.clear()
        } else {
            tv_edit.visibility = View.VISIBLE
        }
        // The adapter receives the same dataList object on every reload.
        dMinePictureAdapter!!.setNewInstance(dataList)
        dMinePictureAdapter!!.notifyDataSetChanged()
    }

    override fun initFData() {
        refresh.setOnRefreshListener {
            // The reload runs 2000 ms after the pull, on the main looper; onDestroyView drops it.
            handler.postDelayed({
                refresh.isRefreshing = false
                getData()
            }, 2000)
        }
        // Leaving edit mode clears both the path set and the adapter flags. Entering it only shows
        // the delete bar, because the set is already empty from the last exit, delete or empty
        // reload.
        tv_edit.setOnClickListener {
            if (isEdit) {
                isEdit = false
                tv_edit.setText("编辑")
                tv_edit.setBackgroundDrawable(resources.getDrawable(R.drawable.jtsj_shape_primary_r20))
                rl_delete.visibility = View.GONE
                tv_delete_number.setText("未选择照片")
                chooseDeletePicture.clear()
                dMinePictureAdapter!!.setAllPictureNoChoose()
                dMinePictureAdapter!!.isEdit(false)
                dMinePictureAdapter!!.notifyDataSetChanged()
            } else {
                isEdit = true
                tv_edit.setText("取消")
                tv_edit.setBackgroundDrawable(resources.getDrawable(R.drawable.jtsj_shape_c3c3c3_20))
                rl_delete.visibility = View.VISIBLE
                tv_delete_number.setText("未选择照片")
                dMinePictureAdapter!!.isEdit(true)
                dMinePictureAdapter!!.notifyDataSetChanged()
            }
        }
        RxUtils.doubleClick(tv_delete, object : RxUtils.OnEvent {
            override fun onEventClick() {
                if (chooseDeletePicture.size > 0) {
                    // The confirm dialog is created once and reused. Its listener is set again
                    // before each show.
                    if (wmMineDeleteDialog == null) {
                        wmMineDeleteDialog = QBMineDeleteDialog(activity!!)
                    }
                    wmMineDeleteDialog!!.setOnSelectButtonListener(object :
                        QBMineDeleteDialog.OnSelectQuitListener {
                        override fun sure() {
                            // Chosen paths are removed from the stored list by value and the list
                            // is written back. Only the stored path list changes here; the picture
                            // files themselves are left on disk.
                            var templateList =
                                SharedPreUtils.getInstance().getDataList<String>("templates")
                            templateList.removeAll(chooseDeletePicture)
                            SharedPreUtils.getInstance().setDataList("templates", templateList)
                            tv_delete_number.setText("未选择照片")
                            chooseDeletePicture.clear()
                            // getData rebuilds the grid from the updated stored list, so removed
                            // pictures disappear at once.
                            getData()
                            // Clears the adapter's selection flags after the reload so no position
                            // stays marked.
                            dMinePictureAdapter!!.setAllPictureNoChoose()
                            ToastUtils.showLong("删除成功")

                        }
                    })
                    wmMineDeleteDialog!!.show()
                } else {
                    ToastUtils.showLong("请先选择要删除的图片~")
                }
            }
        })
    }
    /**
     * All three requiredPermissions are requested together for every type, including the ones that
     * only pick a picture.
     */
    fun checkAndRequestPermission(type: Int) {
        val rxPermissions = RxPermissions(this)
        // The combined Permission is granted only when every requested permission is granted.
        // shouldShowRequestPermissionRationale is set when a denied one can still be asked for
        // again.
        rxPermissions.requestEachCombined(*requiredPermissions).subscribe(Consumer<Permission> { permission ->
            requestType = type
            if (permission.granted) {
                // Camera types open the camera directly, the others pick a picture first
                when (requestType) {
                    // A type outside both lists, for example 9, opens nothing even when permission
                    // is granted.
                    1, 2, 4, 5, 8 -> {
                        var intent = Intent(activity, QBTakeCamActivity::class.java)
                        intent.putExtra("type", type)
                        intent.putExtra("isTake", true)
                        startActivity(intent)
                    }
                    3, 6, 7 -> {
                        var intent =
                            Intent(activity, QBSelectPictureActivity::class.java)
                        intent.putExtra("type", type)
                        startActivity(intent)
                    }
                }
            } else if (permission.shouldShowRequestPermissionRationale) {
                // Mode 1 means the request can be repeated, so the dialog retries it. Mode 2 means
                // the system will no longer prompt, so the dialog opens the app settings instead.
                showPermissionDialog(1, type)

            } else {
                showPermissionDialog(2, type)
            }
        })
    }

    /**
     * The dialog is built once and reused. Its listener is replaced on each call, so sure() acts
     * on the latest mode and type.
     */
    private fun showPermissionDialog(mode: Int, type: Int) {
        if (wmPermissionsDialog == null) {
            wmPermissionsDialog = QBPermissionsTipDialogD(requireContext())
        }
        wmPermissionsDialog!!.setOnSelectButtonListener(
            object : QBPermissionsTipDialogD.OnSelectQuitListener {
                override fun sure() {
                    // Retrying calls checkAndRequestPermission with the same type, so a grant then
                    // opens the screen the user first asked for.
                    if (mode == 1) {
                        checkAndRequestPermission(type)
                    } else {
                        PermissionUtil.GoToSetting(activity)
                    }
                }
            })
        wmPermissionsDialog!!.show()
    }
}
