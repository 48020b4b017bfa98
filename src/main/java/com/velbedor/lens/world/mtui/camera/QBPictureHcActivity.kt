/*
 * Takes one image passed in the launching intent, shows it under a looping animation, then
 * compresses and Base64-encodes it. The encoded image goes to one of five image-processing
 * endpoints, chosen by the integer type extra. The returned Base64 image is decoded and saved as a
 * bitmap file, and its path is kept in savePath, after which updateUi swaps the animation for the
 * title bar. A tap on the unlock view then opens a result screen with that path and closes this
 * one. The request job is held in lanuch so onDestroy can cancel it.
 */
package com.velbedor.lens.world.mtui.camera

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.velbedor.lens.world.R
import com.velbedor.lens.world.bean.QBComic
import com.velbedor.lens.world.mtui.base.BaseActivity
import com.velbedor.lens.world.net.QBRetrofitClient
import com.velbedor.lens.world.util.Base64Util
import com.velbedor.lens.world.util.FileUtils
import com.velbedor.lens.world.util.MmkvUtil
import com.velbedor.lens.world.util.RxUtils
import com.velbedor.lens.world.util.StatusBarUtil
import com.jljz.ok.utils.ToastUtils

import java.io.File
import java.net.UnknownHostException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import me.shaohui.advancedluban.Luban
import me.shaohui.advancedluban.OnCompressListener

class QBPictureHcActivity:BaseActivity() {
    private val mHandler = Handler()
    /**
     * Selects both the endpoint in initD and the next screen in toPictureComposition; initV reads
     * it from the intent, with 1 as the default when the extra is absent.
     */
    var type:Int = 1

    override fun setLayoutId(): Int {
        return R.layout.ac_picture_composition_d
    }
    /**
     * Holds the coroutine of whichever request method ran last; each assignment replaces the
     * previous reference, and onDestroy cancels whatever it holds at that moment.
     */
    private var lanuch:Job? = null

    fun getLanuch(): Job? {
        return lanuch
    }

    fun setLanuch(lanuch: Job?) {
        this.lanuch = lanuch
    }

    /**
     * Last response body from any endpoint, assigned before the log_id check, so it is set even
     * when the screen then closes.
     */
    private var configs:QBComic? = null

    fun getConfigs(): QBComic? {
        return configs
    }

    fun setConfigs(configs: QBComic?) {
        this.configs = configs
    }
    /**
     * Path of the saved result bitmap; stays null until a request succeeds, and
     * toPictureComposition does nothing while it is null.
     */
    private var savePath:String? = null

    fun getSavePath(): String? {
        return savePath
    }

    fun setSavePath(savePath: String?) {
        this.savePath = savePath
    }

    /**
     * Raw imageUri extra; initD compresses the file at this path, and type 5 forwards it to the
     * next screen as firstImage.
     */
    var iamgeUris:String? = null

    override fun initV(savedInstanceState: Bundle?) {
        val rl = findViewById<RelativeLayout>(R.id.rl)
        StatusBarUtil.setPaddingSmart(this, rl)

        type = intent.getIntExtra("type",1)
        iamgeUris =  intent?.getStringExtra("imageUri")

        // The image is shown and the animation started only when the extra is present; without it
        // nothing is displayed and iamgeUris stays null.
        intent?.let {
            it.getStringExtra("imageUri")?.let {
                toCreateComicImage(it)
            }
        }

        val llSaveUnlock = findViewById<LinearLayout>(R.id.ly_view_unlock_video)
        // Tapping before a result is saved does nothing, because toPictureComposition checks
        // savePath first.
        RxUtils.doubleClick(llSaveUnlock, object : RxUtils.OnEvent{
            override fun onEventClick() {
                toPictureComposition()
            }
        })

        val ivClose = findViewById<ImageView>(R.id.iv_close)
        ivClose.setOnClickListener {
            finish()
        }
    }

    /**
     * Hands the saved path to the next screen and closes this one. Example: type 5 opens
     * QBImgEnhanceActivity with both savePath and the original iamgeUris as firstImage. Types 1 to
     * 4 and any other value, such as 0 or 9, open QBResultCameraActivity with savePath alone.
     */
    private fun toPictureComposition() {
        if (savePath != null) {
            when(type){
                1,2,3,4->{
                    startActivity(
                        Intent(
                            this@QBPictureHcActivity,
                            QBResultCameraActivity::class.java
                        ).putExtra("savePath", savePath)
                    )
                }
                5->{
                    startActivity(
                        Intent(
                            this@QBPictureHcActivity,
                            QBImgEnhanceActivity::class.java
                        ).putExtra("savePath", savePath)
                            .putExtra("firstImage",iamgeUris)
                    )
                }
                else ->{
                    startActivity(
                        Intent(
                            this@QBPictureHcActivity,
                            QBResultCameraActivity::class.java
                        ).putExtra("savePath", savePath)
                    )
                }
            }


            // finish is inside the null check, so a tap without a result leaves the screen open.
            finish()
        }
    }

    /**
     * Starts the pipeline by compressing the file at iamgeUris with gear 4. Only initV assigns
     * that field, so this reads null if initV has not run first. Results arrive through the
     * listener below.
     */
    override fun initD() {
        val compress = Luban.compress(this, FileUtils.getFileByPath(iamgeUris))
            .putGear(4)
        compress.launch(object : OnCompressListener{
            override fun onStart() {

            }

            override fun onSuccess(file: File?) {

                // The compressed file, not the original image, is read to bytes and Base64-encoded
                // for the request.
                val encode = Base64Util.encode(FileUtils.readFileByBytes(file?.absolutePath))

                // Every branch sends the encoded image and the stored access_token; only style
                // transfer adds option cartoon. Values outside 1 to 5 fall back to style transfer,
                // so type 0 sends the same request as type 1.
                when(type){
                    1->{
                        var maps = mutableMapOf<String,Any>()
                        // The !! throws if the encoder returned null, and this happens in the
                        // listener, outside the try blocks of the request methods.
                        maps["image"] = encode!!
                        maps["option"] = "cartoon"
                        maps["access_token"] = MmkvUtil.getString("access_token")
                        getStyleTranse(maps)
                    }
                    2->{
                        var maps = mutableMapOf<String,Any>()
                        maps["image"] = encode!!
                        maps["access_token"] = MmkvUtil.getString("access_token")
                        getSelfieAnime(maps)
                    }
                    3->{
                        var maps = mutableMapOf<String,Any>()
                        maps["image"] = encode!!
                        maps["access_token"] = MmkvUtil.getString("access_token")
                        getColourize(maps)
                    }
                    4->{
                        var maps = mutableMapOf<String,Any>()
                        maps["image"] = encode!!
                        maps["access_token"] = MmkvUtil.getString("access_token")
                        getDehaze(maps)
                    }
                    5->{
                        var maps = mutableMapOf<String,Any>()
                        maps["image"] = encode!!
                        maps["access_token"] = MmkvUtil.getString("access_token")
                        getContrastEnhance(maps)
                    }
                    else ->{
                        var maps = mutableMapOf<String,Any>()
                        maps["image"] = encode!!
                        maps["option"] = "cartoon"
                        maps["access_token"] = MmkvUtil.getString("access_token")
                        getStyleTranse(maps)
                    }
                }
            }

            // A compression failure only dismisses the progress dialog: no request is made,
            // savePath stays null and the animation keeps running.
            override fun onError(e: Throwable?) {
                dismissProgressDialog()
            }
        })
    }

    /**
     * Calls the style-transfer endpoint in a Main-dispatcher scope, so after the suspend call
     * returns, the file save and the UI update also run on the main thread. A null response body
     * trips the !! and lands in the general Exception branch.
     */
    fun getStyleTranse(map:Map<String, Any>) {
        lanuch = CoroutineScope(Dispatchers.Main).launch {
                try {
                    var comic = QBRetrofitClient(3).service.getStyleTranse(map)
                    configs = comic
                    // a log_id of 18 closes the screen without showing a result
                    if(comic!!.log_id!=null&&comic.log_id ==18L){
                        finish()
                    }else{
                        // Decodes the Base64 image from the response, turns the bytes into a
                        // bitmap and saves it; the returned path is what later screens receive.
                        savePath = FileUtils.saveBitmap(
                            FileUtils.bytes2Bitmap(
                                Base64Util.decode(
                                    comic.image
                                )
                            ), this@QBPictureHcActivity
                        )
                        // Runs only after savePath is assigned, so the result state is shown only
                        // once a tap on the unlock view can proceed.
                        updateUi()
                    }

                }catch (e:UnknownHostException){
                    // UnknownHostException is caught before the general Exception because it is a
                    // subclass. Only a failed host lookup shows the network toast; any other
                    // failure shows a general one, unless the screen was closed and cancelled it.
                    ToastUtils.showShort("请检查网络")
                    finish()
                } catch (ex:Exception){
                    if (isActive) ToastUtils.showShort("处理失败，请稍后再试")
                    finish()
                }
        }
    }

    /**
     * Same flow as getStyleTranse, against the selfie-anime endpoint, with the same log_id check
     * and error handling; type 2 routes here.
     */
    fun getSelfieAnime(map:Map<String, Any>) {
        lanuch = CoroutineScope(Dispatchers.Main).launch {
            try {
                val comic = QBRetrofitClient(3).service.getSelfieAnime(map)
                configs = comic
                if(comic!!.log_id!=null&&comic.log_id ==18L){
                    finish()
                }else{
                    savePath = FileUtils.saveBitmap(
                        FileUtils.bytes2Bitmap(
                            Base64Util.decode(
                                comic.image
                            )
                        ), this@QBPictureHcActivity
                    )
                    updateUi()
                }
            }catch (e:UnknownHostException){
                ToastUtils.showShort("请检查网络")
                finish()
            } catch (ex:Exception){
                if (isActive) ToastUtils.showShort("处理失败，请稍后再试")
                finish()
            }
        }
    }

    /**
     * Same flow for the colourize endpoint; type 3 routes here.
     */
    fun  getColourize(map:Map<String, Any>){
        lanuch = CoroutineScope(Dispatchers.Main).launch {
            try {
                val comic = QBRetrofitClient(3).service.getColourize(map)
                configs = comic

                if(comic!!.log_id!=null&&comic.log_id ==18L){
                    finish()
                }else{
                    savePath = FileUtils.saveBitmap(
                        FileUtils.bytes2Bitmap(
                            Base64Util.decode(
                                comic.image
                            )
                        ), this@QBPictureHcActivity
                    )
                    updateUi()
                }
            }catch (e:UnknownHostException){
                ToastUtils.showShort("请检查网络")
                finish()
            } catch (ex:Exception){
                if (isActive) ToastUtils.showShort("处理失败，请稍后再试")
                finish()
            }
        }
    }

    /**
     * Same flow for the dehaze endpoint, reached with type 4.
     */
    fun  getDehaze(map:Map<String, Any>){
        lanuch = CoroutineScope(Dispatchers.Main).launch {
            try {
                val comic = QBRetrofitClient(3).service.getDehaze(map)
                configs = comic

                if(comic!!.log_id!=null&&comic.log_id ==18L){
                    finish()
                }else{
                    savePath = FileUtils.saveBitmap(
                        FileUtils.bytes2Bitmap(
                            Base64Util.decode(
                                comic.image
                            )
                        ), this@QBPictureHcActivity
                    )
                    updateUi()
                }

            }catch (e:UnknownHostException){
                ToastUtils.showShort("请检查网络")
                finish()
            } catch (ex:Exception){
                if (isActive) ToastUtils.showShort("处理失败，请稍后再试")
                finish()
            }
        }
    }

    /**
     * Same flow for the contrast-enhance endpoint, reached only with type 5, whose result later
     * opens the enhancement screen instead of the result camera screen.
     */
    fun  getContrastEnhance(map:Map<String, Any>){
        lanuch = CoroutineScope(Dispatchers.Main).launch {
            try {
                val comic = QBRetrofitClient(3).service.getContrastEnhance(map)
                configs = comic

                if(comic!!.log_id!=null&&comic.log_id ==18L){
                    finish()
                }else{
                    savePath = FileUtils.saveBitmap(
                        FileUtils.bytes2Bitmap(
                            Base64Util.decode(
                                comic.image
                            )
                        ), this@QBPictureHcActivity
                    )
                    updateUi()
                }
            }catch (e:UnknownHostException){
                ToastUtils.showShort("请检查网络")
                finish()
            } catch (ex:Exception){
                if (isActive) ToastUtils.showShort("处理失败，请稍后再试")
                finish()
            }
        }
    }


    var mImageUri: String? = null

    /**
     * Shows the incoming image in iv_picture and starts the animation that plays while the request
     * runs; updateUi later pauses and hides it.
     */
    private fun toCreateComicImage(imageUri: String) {
        mImageUri = imageUri
        Glide.with(this).load(imageUri).into(findViewById<ImageView>(R.id.iv_picture))
        findViewById<LottieAnimationView>(R.id.iv_composition).setAnimation("xjsm.json")
        findViewById<LottieAnimationView>(R.id.iv_composition).playAnimation()

    }

    /**
     * Switches from the waiting state to the result state: stops and hides the animation, hides
     * the tip text and reveals ly_title_top.
     */
    fun updateUi(){
        findViewById<LottieAnimationView>(R.id.iv_composition).pauseAnimation()
        findViewById<LottieAnimationView>(R.id.iv_composition).visibility = View.GONE
        findViewById<TextView>(R.id.tv_composition_tip).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ly_title_top).visibility = View.VISIBLE
    }

    /**
     * Cancelling lanuch stops a request still waiting on the network, so its file save and
     * updateUi never run against a destroyed screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        findViewById<LottieAnimationView>(R.id.iv_composition).cancelAnimation()
        lanuch?.cancel()
        mHandler.removeCallbacksAndMessages(null)
    }
}
