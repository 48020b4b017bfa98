// Stand-in for the kotlinx.android.synthetic view accessors of layout ac_comic_camera_d (Activity receiver).
package kotlinx.android.synthetic.main.ac_comic_camera_d

import android.app.Activity
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.velbedor.lens.world.R

// Each access does a fresh findViewById.
val Activity.rl_title: RelativeLayout get() = findViewById(R.id.rl_title)
val Activity.iv_now_picture: ImageView get() = findViewById(R.id.iv_now_picture)
val Activity.iv_close: ImageView get() = findViewById(R.id.iv_close)
val Activity.tv_complte: TextView get() = findViewById(R.id.tv_complte)
