/*
 * Runs a CameraX photo screen that previews, captures a still to a timestamped file, and then
 * either forwards the file path to QBPictureHcActivity or returns it as the activity result,
 * depending on the isTake extra. initV wires the UI and defers startCamera until the preview view
 * has a display. startCamera binds the preview, capture and analysis use cases to this lifecycle.
 * takePicture saves the shot and switches the layout to a review state, from which saveImage may
 * rewrite the file mirrored before passing it on. Display changes, device orientation, the flash
 * toggle and the lens toggle all update the shared imageCapture instance.
 */
package com.velbedor.lens.world.mtui.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.velbedor.lens.world.R
import com.velbedor.lens.world.mtdialog.QBTakeCameraUseDialog
import com.velbedor.lens.world.mtui.base.BaseActivity
import com.velbedor.lens.world.util.CornerTransform
import com.velbedor.lens.world.util.FileUtils
import com.velbedor.lens.world.util.RxUtils.OnEvent
import com.velbedor.lens.world.util.RxUtils.doubleClick
import com.velbedor.lens.world.util.SharedPreUtils
import com.velbedor.lens.world.util.UploadingImageUtils
import com.jljz.ok.utils.SPUtils

import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates

import kotlinx.android.synthetic.main.ac_take_camera_d.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class QBTakeCamActivity : BaseActivity() {
    /** Blocking camera operations are performed using this executor */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Created on first need and reused, both for the first-launch display in initV and for the
     * help button.
     */
    private var wmTakeCameraUseDialog: QBTakeCameraUseDialog? =null
    /**
     * Read from the launching intent; it decides in saveImage whether the photo goes on to
     * QBPictureHcActivity or back to the caller as a result.
     */
    var isTake = false
    /** Used to listen for display changes so the capture rotation can follow them */
    private val displayManager: DisplayManager by lazy {
        getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    /**
     * Adds 0.5 so a later truncation rounds to nearest; e.g. 10 dp at density 3.0 gives 30.5.
     */
    fun dip2px(context: Context, dpValue: Int): Float {
        return (dpValue * context.resources.displayMetrics.density + 0.5f)
    }

     override fun onStart() {
        super.onStart()

         // Enabled on every start but disabled only in onDestroy, so capture rotation keeps
         // tracking the device while the activity lives.
         orientationEventListener.enable()
    }
    override fun initD() {
    }

    override fun setLayoutId(): Int {
        return R.layout.ac_take_camera_d
    }


    override fun initV(savedInstanceState: Bundle?) {
        EventBus.getDefault().register(this)
        // Fills dataList before the thumbnail check below, which only loads a thumbnail when this
        // scan found at least one image.
        getSystemPhotoList(this)
        isTake = intent.getBooleanExtra("isTake", false)
        intentType = intent.getIntExtra("type", 1);
        // The counter rises on each launch that shows the dialog, so it appears automatically on
        // the first ten launches (stored values 0 to 9) and afterwards only through iv_use_what.
        var cameraDialogCount = SharedPreUtils.getInstance().getParam("comera_dialog_count",0)as Int
        if(cameraDialogCount<10){
            if (wmTakeCameraUseDialog == null) {
                wmTakeCameraUseDialog = QBTakeCameraUseDialog(this)
            }
            wmTakeCameraUseDialog?.show()
            SharedPreUtils.getInstance().setParam("comera_dialog_count",cameraDialogCount+1)
        }
        // A single thread serves both frame analysis and the capture callback, so onImageSaved
        // never runs on the UI thread.
        cameraExecutor = Executors.newSingleThreadExecutor()

        // Every time the orientation of device changes, update rotation for use cases
        displayManager.registerDisplayListener(displayListener, null)

        // Assigning through the observable delegate also sets the matching flash icon, even though
        // the value equals the default.
        flashMode = ImageCapture.FLASH_MODE_OFF

        // Posting waits until the view is attached, so previewView.display is available for
        // displayId and for the metrics read in startCamera.
        previewView.post {
            // Keep track of the display in which this view is attached
            displayId = previewView.display.displayId

            // Set up the camera and its use cases
            startCamera()
        }
        // dataList is in reverse query order, so index 0 is the image that came last from the
        // MediaStore cursor.
        if(dataList.size>0){
            var imagepath = dataList.get(0)
            val context = this@QBTakeCamActivity
            val corner = CornerTransform(
                context,
                dip2px(context, 10)
            )
            corner.setExceptCorner(false, false, false, false)
            Glide.with(this).load(imagepath).transform(corner).into(iv_gallery)
        }

        iv_light.setOnClickListener {
            if (flashMode == ImageCapture.FLASH_MODE_OFF) {
                flashMode = ImageCapture.FLASH_MODE_ON
            } else {
                flashMode = ImageCapture.FLASH_MODE_OFF
            }
            // imageCapture is null until startCamera has bound it; the new mode is then also
            // passed to the builder on the next rebind.
            imageCapture?.flashMode = flashMode
        }
        iv_close.setOnClickListener {
            finish()
        }
        tv_switch_camera.doubleClick( object:OnEvent{
            override fun onEventClick() {
                toggleCamera()
            }

        })
        iv_take_picture.doubleClick( object:OnEvent{
            override fun onEventClick() {
                takePicture()
            }

        })
        // Returns from the review state to the live preview; the file already written stays on
        // disk and savedUri keeps pointing at it until the next capture.
        tv_agein_take_camera.doubleClick(object:OnEvent{
            override fun onEventClick() {
                previewView.visibility = View.VISIBLE
                rl_take_picture.visibility = View.VISIBLE
                iv_take_image_show.visibility = View.GONE
                ll_take.visibility = View.GONE
                rl_setting_take_camera.visibility = View.VISIBLE
            }

        })
        // Uses savedUri, which is set only after a capture succeeds in takePicture.
        tv_take_camera_use.doubleClick(object:OnEvent{
            override fun onEventClick() {
                saveImage(savedUri)
            }

        })
        iv_use_what.setOnClickListener{
            if (wmTakeCameraUseDialog == null) {
                wmTakeCameraUseDialog = QBTakeCameraUseDialog(this)
            }
            wmTakeCameraUseDialog?.show()
        }
        // The current intentType is forwarded so the gallery screen continues the same flow.
        iv_gallery.doubleClick(object:OnEvent{
            override fun onEventClick() {
                val intent  = Intent(this@QBTakeCamActivity, QBSelectPictureActivity::class.java)
                intent.putExtra("type", intentType);
                intent.putExtra("isCameraToGallery", true);
                startActivity(intent)
            }

        })
    }
    var intentType = 1
    /**
     * Queries every external image row with no filter and keeps paths whose extension is jpg, png,
     * jpeg or bmp and whose file still exists. It returns null, with dataList left empty, when the
     * cursor is null or has no rows.
     */
    fun getSystemPhotoList(context: Context): MutableList<String>? {
        dataList.clear()
        val result: MutableList<String> = ArrayList()
        val mImgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI //外部存储的uri
        val mContentResolver = context.contentResolver
        var mCursor: Cursor? = mContentResolver.query(
            mImgUri,
            null,
            null,
            null,
            null
        )
        if (mCursor != null && mCursor.getCount() > 0) {
            while (mCursor.moveToNext()) {
                val path = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
                // The extension is the text after the last dot, lowercased; e.g. "/x/IMG.JPG"
                // gives "jpg". A path without a dot yields the whole path, which fails the check.
                val type = path.substring(path.lastIndexOf(".") + 1, path.length).lowercase(
                    Locale.getDefault()
                )
                if (type == "jpg" || type == "png" || type == "jpeg" || type == "bmp") {
                    val file = File(path)
                    if (file.exists()) {
                        result.add(path)
                    }
                }
            }
            mCursor.close()
            // Reverses the collected order so that the last row returned by the query becomes
            // dataList[0].
            for (s in result.reversed()){
                dataList.add(s)
            }
            return dataList
        } else {
            mCursor?.close()
            return null
        }
    }
    private val dataList: MutableList<String> = ArrayList()
    /**
     * Converts the sensor angle into a capture rotation, so photos come out upright even when the
     * activity's display rotation does not change.
     */
    private val orientationEventListener by lazy{ object : OrientationEventListener(this){
        override fun onOrientationChanged(orientation: Int) {
            if(orientation==ORIENTATION_UNKNOWN){
                return
            }
            // The device angle runs opposite to the Surface constants, e.g. 90° (turned right)
            // maps to ROTATION_270; angles 315 to 44 count as upright.
            val rotation= when(orientation){
                in 45..134-> Surface.ROTATION_270
                in 135..224-> Surface.ROTATION_180
                in 225..314-> Surface.ROTATION_90
                else-> Surface.ROTATION_0
            }
            imageCapture?.targetRotation= rotation
        }

    }}
    /**
     * The default is the front lens; toggleCamera flips it, and both takePicture and saveImage
     * decide the mirroring by comparing against it.
     */
    private var lensFacing = CameraSelector.DEFAULT_FRONT_CAMERA
    /**
     * Every assignment, including one of the same value, swaps the flash icon; the view lookup
     * assumes the layout is already set.
     */
    private var flashMode:Int by Delegates.observable(ImageCapture.FLASH_MODE_OFF){_,_,newValue->
        val resId = if (newValue == ImageCapture.FLASH_MODE_ON) {
            R.mipmap.jtsj_ic_camera_title_light_on
        }else{
            R.mipmap.jtsj_ic_camera_title_light
        }
        findViewById<ImageView>(R.id.iv_light).setImageResource(resId)

    }
    /**
     * Stays -1 until the posted block in initV runs, so displayListener ignores all events before
     * then.
     */
    private var displayId = -1
    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    internal var imageCapture: ImageCapture? = null

    /**
     * Above Android 10 it uses the app-specific external files directory; otherwise a folder named
     * after the app under FileUtils.getRootPath(). It is evaluated once and reused for every
     * capture.
     */
    protected val outputDirectory by lazy {
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            this.getExternalFilesDir(null)!!.absolutePath
        }else{
            FileUtils.getRootPath().path+"/"+resources.getString(R.string.app_name)
        }

    }
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int)  = Unit
        override fun onDisplayRemoved(displayId: Int) = Unit
        // Only the display hosting the preview updates the capture rotation; this and the
        // orientation listener both write targetRotation, and the later write wins.
        override fun onDisplayChanged(displayId: Int) = previewView?.let { view ->
            if (displayId == this@QBTakeCamActivity.displayId) {
                Log.d("ComicCameraActivity", "Rotation changed: ${view.display.rotation}")
                imageCapture?.targetRotation = view.display.rotation

            }
        } ?: Unit
    }

    /** Initialize CameraX, and prepare to bind the camera use cases  */
    private fun startCamera() {

        // Also called from toggleCamera, so each call rebuilds all three use cases and rebinds
        // them with the current lensFacing and flashMode.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // Add a listener to the cameraProviderFuture. The first argument is a Runnable
        // containing the code we will run. The second argument is an Executor; here it
        // is the main thread's executor.
        cameraProviderFuture.addListener({
            // Used to bind the lifecycle of cameras to the lifecycle owner
            try {
                cameraProvider = cameraProviderFuture.get()
            } catch (e: InterruptedException) {
                Toast.makeText(this, "Error starting camera", Toast.LENGTH_SHORT).show()
                return@addListener
            } catch (e: ExecutionException) {
                Toast.makeText(this, "Error starting camera", Toast.LENGTH_SHORT).show()
                return@addListener
            }
            val metrics=DisplayMetrics().also {
                findViewById<PreviewView>(R.id.previewView).display.getRealMetrics(it)
            }
            // The computed ratio is not passed to any builder; all three use cases request a fixed
            // 1080x1920 resolution instead.
            aspectRatio(metrics.widthPixels,metrics.heightPixels)

            val rotation=findViewById<PreviewView>(R.id.previewView).display.rotation

            // CameraProvider
            val cameraProvider= cameraProvider ?: throw IllegalStateException("Camera initialization failed.")
            preview= Preview.Builder()
                .setTargetRotation(rotation)
                .setTargetResolution(Size(1080,1920))
                .build()

            imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .setFlashMode(flashMode)
                .setTargetRotation(rotation)
                .setTargetResolution(Size(1080,1920))
                .build()
            val imageAnalysis= ImageAnalysis.Builder()
                .setTargetResolution(Size(1080,1920))
                .setTargetRotation(rotation)
                .build()

            // Each frame is closed at once; CameraX delivers no further frames to an analyzer
            // until the current one is closed.
            imageAnalysis.setAnalyzer(cameraExecutor) {imageProxy->
                imageProxy.close()
            }
            // Must unbind the use-cases before rebinding them
            cameraProvider.unbindAll()

            try {
                // A variable number of use-cases can be passed here -
                // camera provides access to CameraControl & CameraInfo
                cameraProvider.bindToLifecycle(this, lensFacing, preview, imageCapture,imageAnalysis)

                // Attach the viewfinder's surface provider to preview use case
                preview?.setSurfaceProvider(findViewById<PreviewView>(R.id.previewView).surfaceProvider)
            } catch (exc: Exception) {
                Log.e("ComicCameraActivity", "Failed to bind use cases", exc)
            }


        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Take photo and save to the output file
     */
    private fun takePicture() {

        // Does nothing if capture is requested before the camera provider has bound the use cases.
        val imageCapture= imageCapture?: return

        val metadata = ImageCapture.Metadata().apply {
            // Horizontal mirroring follows the camera_mirror setting of the lens in use
            if(lensFacing== CameraSelector.DEFAULT_BACK_CAMERA){
                // The stored mirror flag is inverted; with nothing stored, back-camera shots are
                // not flipped (default true) while front-camera shots are (default false).
                isReversedHorizontal =!SPUtils.getInstance().getBoolean("camera_mirror",true)
            }else{
                isReversedHorizontal =!SPUtils.getInstance().getBoolean("camera_mirror",false)

            }

        }
        if (!File(outputDirectory).exists()) {
            File(outputDirectory).mkdirs()
        }


        // Using the current millisecond time as the name gives each capture its own file.
        val file=File(outputDirectory,System.currentTimeMillis().toString()+".png")
        val outputOption= ImageCapture.OutputFileOptions.Builder(file)
                .setMetadata(metadata)
                .build()
        imageCapture.takePicture(outputOption, cameraExecutor, object : ImageCapture.OnImageSavedCallback {
            override fun onError(exc: ImageCaptureException) {
                Log.e("ComicCameraActivity", "Photo capture failed: ${exc.message}")
                exc.printStackTrace()
            }

            // This runs on cameraExecutor, so the UI changes below are posted to the main thread.
            override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                // Falls back to a file Uri built from the target file when CameraX reports no Uri,
                // so saveImage always has a location to resolve.
                if (output.savedUri==null){
                    savedUri= Uri.fromFile(file)
                }else{
                    savedUri= output.savedUri
                }

                runOnUiThread{
                    findViewById<PreviewView>(R.id.previewView).visibility = View.GONE
                    rl_take_picture.visibility = View.GONE
                    iv_take_image_show.visibility = View.VISIBLE
                    ll_take.visibility = View.VISIBLE
                    rl_setting_take_camera.visibility = View.GONE
                    Glide.with(this@QBTakeCamActivity).load(savedUri).into(iv_take_image_show)

                }

            }
        })

    }
    var savedUri: Uri?=null

    /**
     * Resolves the Uri to a file path and, depending on manufacturer, Android version and lens,
     * may overwrite that file with a horizontally flipped copy. If the rewrite throws, it shows a
     * toast and returns without finishing, leaving the shot to be retaken. Otherwise it hands the
     * path on and always finishes.
     */
    private fun saveImage( uri: Uri?){
        val filepath = FileUtils.getPath(this,uri)
        // For the first two manufacturer names on Android 10 or later, the file is kept exactly as
        // captured.
        if(Build.MANUFACTURER.uppercase() == "OPPO" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        }else if(Build.MANUFACTURER.uppercase() == "VIVO" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        }else if(Build.MANUFACTURER.uppercase() == "XIAOMI" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            var bitmap = BitmapFactory.decodeFile(filepath)
            // For the third manufacturer name on Android 10 or later, only back-camera shots are
            // rewritten: first turned upright by the EXIF angle, then flipped horizontally.
            if (lensFacing == CameraSelector.DEFAULT_BACK_CAMERA) {
                val degree = UploadingImageUtils.readPictureDegree(filepath)
                val bitmapIsRotate = if (degree != 0) {
                    UploadingImageUtils.rotateBitmap(bitmap, degree)
                } else {
                    bitmap
                }
                val matrix = Matrix()
                // A scale of -1 on x mirrors the image left to right, undoing or adding the flip
                // chosen by the capture metadata.
                matrix.postScale(-1f, 1f)
                val resizeBmp = Bitmap.createBitmap(
                    bitmapIsRotate, 0, 0, bitmapIsRotate.width, bitmapIsRotate.height,
                    matrix, true
                )
                if (!File(filepath).exists()) {
                    File(filepath).mkdirs()
                }
                val file = File(filepath)
                try {
                    FileOutputStream(file).use { fos ->
                        check(resizeBmp.compress(Bitmap.CompressFormat.PNG, 90, fos))
                        fos.flush()
                    }
                } catch (e: Exception) {
                    // The rewrite failed and may have emptied the file, so the shot is not passed
                    // on; it can be retaken.
                    Toast.makeText(this, "保存失败，请重拍", Toast.LENGTH_SHORT).show()
                    return
                }
            }
        }else{
            // On all other devices, only front-camera shots are rewritten, flipped without reading
            // the EXIF angle.
            if (lensFacing == CameraSelector.DEFAULT_FRONT_CAMERA) {
                var bitmap = BitmapFactory.decodeFile(filepath)
                val matrix = Matrix()
                matrix.postScale(-1f, 1f)
                val resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)

                if (!File(filepath).exists()) {
                    File(filepath).mkdirs()
                }
                val file = File(filepath)
                try {
                    FileOutputStream(file).use { fos ->
                        check(resizeBmp.compress(Bitmap.CompressFormat.PNG, 90, fos))
                        fos.flush()
                    }
                }catch (e: Exception) {
                    Toast.makeText(this, "保存失败，请重拍", Toast.LENGTH_SHORT).show()
                    return
                }
            }
        }

        if (isTake) {
            if(Build.MANUFACTURER.uppercase() == "OPPO" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            }else if(Build.MANUFACTURER.uppercase() == "XIAOMI" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            }
            // The media scan makes the file visible to gallery apps before the next screen opens.
            sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filepath)))
            val intent = Intent(this, QBPictureHcActivity::class.java)
            intent.putExtra("type", intentType)
            intent.putExtra("imageUri",filepath);
            startActivity(intent)
        } else {
            // The caller receives a plain file path under "imageUri", not a Uri.
            setResult(Activity.RESULT_OK,Intent().putExtra("imageUri",filepath))
        }
        finish()
    }

    /**
     * Delivered on the main thread from any EventBus post of a String; only the exact text "111"
     * has an effect, finishing the activity unless it is already finishing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(fromMsg: String) {
        if ("111" == fromMsg) {
            when {
                isFinishing -> {
                }
                else -> {
                   finish()
                }
            }
        }
    }

    /**
     * Flips between the two default selectors and rebinds at once; flash and rotation settings
     * carry over through the fields read in startCamera.
     */
    fun toggleCamera(){
        lensFacing=if(lensFacing== CameraSelector.DEFAULT_BACK_CAMERA){
            CameraSelector.DEFAULT_FRONT_CAMERA
        }else{
            CameraSelector.DEFAULT_BACK_CAMERA
        }
        startCamera()
    }

    /**
     * Picks whichever standard ratio is closer to the long side over the short side, e.g.
     * 1080x2340 gives 2.17, nearer 16:9 (1.78) than 4:3 (1.33).
     */
    private fun aspectRatio(width: Int, height: Int): Int {
        val previewRatio = max(width, height).toDouble() / min(width, height)
        if (abs(previewRatio - 4.0 / 3.0) <= abs(previewRatio - 16.0 / 9.0)) {
            return AspectRatio.RATIO_4_3
        }
        return AspectRatio.RATIO_16_9
    }

    override fun onDestroy() {
        super.onDestroy()
        // Shut down our background executor
        cameraExecutor.shutdown()

        // Unregister the listeners
        displayManager.unregisterDisplayListener(displayListener)
        // EventBus unregistration matches the register call in initV, so events stop once the
        // activity is destroyed.
        orientationEventListener.disable()
        EventBus.getDefault().unregister(this)
    }
}
