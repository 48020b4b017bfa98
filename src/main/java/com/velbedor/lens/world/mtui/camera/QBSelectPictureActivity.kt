/*
 * Shows gallery images in a three-column grid and lets the user pick at most one of them. The
 * chosen path is sent to QBPictureHcActivity, or the user can open QBTakeCamActivity to take a new
 * photo. initV reads the launch extras and builds the grid. It then starts the permission request,
 * and the granted branch fills dataList from MediaStore through getSystemPhotoList. Selection
 * lives in three places that must change together: choosePicture, the adapter's own marks, and
 * chooseOnePicUrlList, whose first entry the confirm button sends. A photo returned by the camera
 * is registered with the media store, the selection is cleared, and the grid is re-queried one
 * second later.
 */
package com.velbedor.lens.world.mtui.camera

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.listener.GridSpanSizeLookup
import com.velbedor.lens.world.R
import com.velbedor.lens.world.adapter.QBChoosePictureAdapter
import com.velbedor.lens.world.bean.QBChoosePicture
import com.velbedor.lens.world.model.HsAiViewModel
import com.velbedor.lens.world.mtdialog.QBPermissionsTipDialogD
import com.velbedor.lens.world.mtui.base.BaseVMActivity
import com.velbedor.lens.world.util.PermissionUtil
import com.velbedor.lens.world.util.RxUtils
import com.velbedor.lens.world.util.StatusBarUtil
import com.jljz.ok.utils.ToastUtils
import com.tbruyelle.rxpermissions2.RxPermissions

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColorResource
import org.koin.androidx.viewmodel.ext.android.getViewModel

class QBSelectPictureActivity : BaseVMActivity<HsAiViewModel>() {
    var DChoosePictureAdapter: QBChoosePictureAdapter? = null
    /**
     * Request code for the camera screen; onActivityResult acts only on results carrying this
     * code.
     */
    val TAKEPICTURE = 1
    private var wmPermissionsDialog: QBPermissionsTipDialogD? = null

    /**
     * Taken from the "type" extra, with a default of 1. It is passed to the adapter and forwarded
     * unchanged to QBPictureHcActivity; for the camera screen only the value 5 matters, turning
     * the sent "type" into -1 (otherwise 0).
     */
    var intentType = 1
    var again: String? = null

    /**
     * When true, a string event is posted on the default EventBus both before opening the camera
     * and after a photo is confirmed.
     */
    var isCameraToGallery = false

    private val dataList = mutableListOf<QBChoosePicture>()
    /**
     * Keys are adapter positions. Every click clears the map before adding, so it holds zero or
     * one entry, and its size drives the counter text and the confirm-button style.
     */
    var choosePicture: MutableMap<Int, Boolean> = mutableMapOf()

    val chooseTwoPicUrlList = mutableListOf<String>()
    val chooseOnePicUrlList = mutableListOf<String>()


    /**
     * All three are requested together; the combined result counts as granted only when every one
     * is granted.
     */
    val requiredPermissions = arrayOf(
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.CAMERA
    )
    /**
     * Called from initV, from the dialog's sure button and one second after a camera result. Each
     * call subscribes again and, when granted, reloads the grid. If denied while a rationale may
     * still be shown, dialog type 1 lets the user ask again; otherwise type 2 leads to system
     * settings.
     */
    fun checkAndRequestPermission() {
        val permissions = RxPermissions(this)

        val observable = permissions.requestEachCombined(*requiredPermissions)

        observable.subscribe { permission ->
            if (permission.granted) {
                getSystemPhotoList(this)
            } else if (permission.shouldShowRequestPermissionRationale) {
                showPermissionDialog(1)
            } else {
                showPermissionDialog(2)

            }
        }
    }

    /**
     * 显示权限对话框
     * type 1:拒绝按钮  2:不再询问按钮
     */
    private fun showPermissionDialog(type: Int) {
        // The dialog is created once and reused. Its listener is replaced on every call, so sure()
        // always acts on the latest type.
        if (wmPermissionsDialog == null) {
            wmPermissionsDialog = QBPermissionsTipDialogD(this)
        }
        wmPermissionsDialog!!.setOnSelectButtonListener(object : QBPermissionsTipDialogD.OnSelectQuitListener {
            override fun sure() {
                if (type == 1) {
                    checkAndRequestPermission()
                } else {
                    PermissionUtil.GoToSetting(this@QBSelectPictureActivity)
                }
            }
        })
        wmPermissionsDialog!!.show()
    }


    override fun initV(savedInstanceState: Bundle?) {
        StatusBarUtil.setPaddingSmart(this, findViewById<RelativeLayout>(R.id.rl))
        StatusBarUtil.darkMode(this)

        // Missing extras fall back to type 1, a null "again" and isCameraToGallery false.
        intentType = intent.getIntExtra("type", 1)
        again = intent.getStringExtra("again")

        isCameraToGallery = intent.getBooleanExtra("isCameraToGallery", false)

        // Three columns. The span lookup below gives items of type 2 the full width of 3 cells and
        // every other type a single cell.
        var gridLayoutManager = GridLayoutManager(this, 3)
        gridLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.rv).layoutManager = gridLayoutManager
        // With no item animator, the notify calls below redraw cells without change animations.
        findViewById<RecyclerView>(R.id.rv).itemAnimator = null

        DChoosePictureAdapter = QBChoosePictureAdapter(this, dataList, intentType)
        findViewById<RecyclerView>(R.id.rv).adapter = DChoosePictureAdapter

        this.checkAndRequestPermission()

        DChoosePictureAdapter!!.setGridSpanSizeLookup(object : GridSpanSizeLookup {
            override fun getSpanSize(gridLayoutManager: GridLayoutManager, type: Int, position: Int): Int {
                return when (type) {
                    1 -> 1

                    2 -> 3
                    else -> 1
                }
            }
        })

        // Tapping the selected position clears everything. Tapping any other position replaces the
        // selection. Example: tap position 4 and the map becomes {4=true}, the URL list holds that
        // item's url and the counter shows one item; tap 4 again and both are emptied and the
        // button turns grey.
        DChoosePictureAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            var wmChoosePicture = adapter.data[position] as QBChoosePicture
            if (view.id == R.id.iv_choose_pic) {
                if (choosePicture.containsKey(position)) {
                    choosePicture.clear()
                    DChoosePictureAdapter!!.deleteAllChoosePicture()

                    chooseOnePicUrlList.clear()

                    // Deselecting redraws only the tapped cell. Selecting redraws every cell,
                    // because the previous mark may sit on another position.
                    adapter.notifyItemChanged(position)
                } else {
                    choosePicture.clear()
                    DChoosePictureAdapter!!.deleteAllChoosePicture()
                    choosePicture.put(position, true)

                    chooseOnePicUrlList.clear()
                    chooseOnePicUrlList.add(wmChoosePicture.url)

                    DChoosePictureAdapter!!.setChooseOnePicture(position, true)
                    adapter.notifyDataSetChanged()
                }


                // The counter and button style follow the map size, which is 0 or 1 here.
                if (choosePicture.size == 0) {
                    findViewById<TextView>(R.id.tv_choose_number).setText("未选择照片")

                    setSureBg(false)
                } else {
                    setSureBg(true)

                    findViewById<TextView>(R.id.tv_choose_number).setText("已选择" + choosePicture.size + "项")
                }
            }
        }
    }

    /**
     * Changes only the look of tv_sure; its click handler checks chooseOnePicUrlList by itself.
     */
    fun setSureBg(choose: Boolean) {
        if (choose) {
            findViewById<TextView>(R.id.tv_sure).backgroundResource = R.drawable.jtsj_shape_ring_ffffff_20
            findViewById<TextView>(R.id.tv_sure).textColorResource = R.color.color_ffffff
        } else {
            findViewById<TextView>(R.id.tv_sure).backgroundResource = R.drawable.jtsj_shape_ring_989898_20
            findViewById<TextView>(R.id.tv_sure).textColorResource = R.color.color_989898
        }
    }

    /**
     * 获取系统相册里的所有照片
     */
    fun getSystemPhotoList(context: Context): List<String>? {
        // Cleared first so that the reload after a camera shot does not add duplicates.
        dataList.clear()


        // 新建一个列表，保存照片的绝对路径
        val photoPathList = mutableListOf<String>()
        // 拿到图片链接
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // 拿到contentResolver
        val contentResolver = context.contentResolver
        // 查询所有图片
        val cursor = contentResolver.query(uri, null, null, null, null)

        // With no cursor or zero rows, the method returns null and the adapter is not notified.
        if (cursor != null && cursor.count > 0) {
            // 遍历cursor，获得所有照片的绝对路径
            while (cursor.moveToNext()) {
                // 获得图片的绝对路径
                val picturePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
                // 获取图片的拓展名，也是就图片类型
                val pictureType = picturePath.substring(picturePath.lastIndexOf(".") + 1, picturePath.length)
                // 判断图片类型
                if (pictureType.lowercase().let {
                            it.equals("jpg") || it.equals("png") || it.equals("jpeg") || it.equals("bmp")
                        }) {
                    // 判断图片文件是否存在
                    val file = File(picturePath)
                    // Rows whose file no longer exists on disk are skipped.
                    if (file.exists()) {
                        // 存入photoPathList
                        photoPathList.add(picturePath)
                    }
                }

            }
            cursor.close()


            // The query gives no sort order, so the grid shows the provider's row order reversed.
            for (path in photoPathList.reversed()) {
                // Type 1 items take a single grid cell under the span lookup.
                val wmChoosePicture = QBChoosePicture(path, 1)
                dataList.add(wmChoosePicture)
            }

            DChoosePictureAdapter?.notifyDataSetChanged()

            return photoPathList
        } else {
            cursor?.close()
            return null
        }
    }


    override fun initVM(): HsAiViewModel {
        return getViewModel()
    }

    /**
     * No ViewModel data is observed on this screen.
     */
    override fun startObserve() {

    }

    override fun setLayoutId(): Int {
        return R.layout.choose_picture_activity_d
    }

    override fun initD() {
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()
        }

        RxUtils.doubleClick(findViewById<ImageView>(R.id.iv_take_photo), object : RxUtils.OnEvent {
            override fun onEventClick() {


                if (isCameraToGallery) {
                    EventBus.getDefault().post("111")
                }


                var intent = Intent(this@QBSelectPictureActivity, QBTakeCamActivity::class.java)
                // Only intentType 5 maps to -1; every other type opens the camera with 0.
                intent.putExtra("type", if (intentType == 5) -1 else 0)
                intent.putExtra("isTake", false)
                startActivityForResult(intent, TAKEPICTURE)

            }
        })

        RxUtils.doubleClick(findViewById<TextView>(R.id.tv_sure), object : RxUtils.OnEvent {
            override fun onEventClick() {
                // Confirming needs a selection. The first URL is sent, this screen finishes, and
                // the EventBus event is posted only when isCameraToGallery is set.
                if (chooseOnePicUrlList.size > 0) {
                    var intent = Intent(this@QBSelectPictureActivity, QBPictureHcActivity::class.java)
                    intent.putExtra("type", intentType)
                    intent.putExtra("imageUri", chooseOnePicUrlList.get(0))
                    startActivity(intent)
                    finish()

                    if (isCameraToGallery) {
                        EventBus.getDefault().post("111")
                    }

                } else {
                    ToastUtils.showLong("未选择照片")
                }
            }
        })

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result from the camera request that carries a non-null "imageUri"
        // extra is handled; all else is ignored.
        if (requestCode == TAKEPICTURE && resultCode == RESULT_OK) {
            if (data != null) {
                var imagePath = data.getStringExtra("imageUri")

                if (imagePath != null) {

                    // The path is inserted into MediaStore as an image/png row unless the device
                    // is one of the two manufacturers named here running Android 10 or later. On
                    // those devices only the scan broadcast below runs.
                    if (!(Build.MANUFACTURER.uppercase() == "OPPO" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && !(Build.MANUFACTURER.uppercase() == "XIAOMI" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
                        val values = ContentValues()
                        values.put(MediaStore.Images.Media.DATA, imagePath)
                        values.put(
                                MediaStore.Images.ImageColumns.MIME_TYPE,

                                "image/png"

                        )
                        contentResolver.insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                values
                        )!!
                    }


                    sendBroadcast(
                            Intent(
                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.parse("file://$imagePath")
                            )
                    )

                    // The gallery is re-queried, through the permission check, one second later
                    // rather than at once.
                    Handler().postDelayed({
                        checkAndRequestPermission()
                    }, 1000)

                    // The selection is cleared because the reload can shift positions, so a stored
                    // position could then point at a different image.
                    DChoosePictureAdapter!!.deleteAllChoosePicture()
                    choosePicture.clear()


                    chooseTwoPicUrlList.clear()
                    chooseOnePicUrlList.clear()

                    // The counter and button go back to their empty-selection state, matching the
                    // cleared lists.
                    findViewById<TextView>(R.id.tv_choose_number).setText("未选择照片")
                    setSureBg(false)
                }
            }
        }

    }


}
