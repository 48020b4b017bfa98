// Stand-in for the kotlinx.android.synthetic view accessors of layout ac_take_camera_d (Activity receiver).
package kotlinx.android.synthetic.main.ac_take_camera_d

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.camera.view.PreviewView
import com.velbedor.lens.world.R

// Each access does a fresh findViewById.
val Activity.previewView: PreviewView get() = findViewById(R.id.previewView)
val Activity.iv_gallery: ImageView get() = findViewById(R.id.iv_gallery)
val Activity.iv_light: ImageView get() = findViewById(R.id.iv_light)
val Activity.iv_close: ImageView get() = findViewById(R.id.iv_close)
val Activity.tv_switch_camera: TextView get() = findViewById(R.id.tv_switch_camera)
val Activity.iv_take_picture: ImageView get() = findViewById(R.id.iv_take_picture)
val Activity.tv_agein_take_camera: TextView get() = findViewById(R.id.tv_agein_take_camera)
val Activity.rl_take_picture: RelativeLayout get() = findViewById(R.id.rl_take_picture)
val Activity.iv_take_image_show: ImageView get() = findViewById(R.id.iv_take_image_show)
val Activity.ll_take: LinearLayout get() = findViewById(R.id.ll_take)
val Activity.rl_setting_take_camera: RelativeLayout get() = findViewById(R.id.rl_setting_take_camera)
val Activity.tv_take_camera_use: TextView get() = findViewById(R.id.tv_take_camera_use)
val Activity.iv_use_what: ImageView get() = findViewById(R.id.iv_use_what)
