/*
 * Robolectric tests for the gallery picker and the camera screen, with no server. Files are
 * written to the cache directory, and FakeMediaStore supplies the paths the gallery lists.
 * TestSupport.grantPermissions runs first where the gallery must load. The tap helper idles one
 * second of main-looper time after each click, so posted work has run before the asserts. Koin is
 * stopped after each test.
 */
package com.velbedor.lens.world

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.view.View.MeasureSpec.*
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velbedor.lens.world.mtdialog.QBTakeCameraUseDialog
import com.velbedor.lens.world.mtui.camera.*
import com.velbedor.lens.world.util.SharedPreUtils
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryCameraTest {
    @After fun tearDown() { stopKoin() }

    private val dir get() = RuntimeEnvironment.getApplication().cacheDir
    /**
     * Writes one byte, so the file exists but is not a decodable image.
     */
    private fun file(name: String) = File(dir, name).apply { writeBytes(byteArrayOf(1)) }.path

    /**
     * The type extra reappears in the intent for the effect screen, as the first test checks.
     */
    private fun gallery(type: Int) =
        buildActivity(QBSelectPictureActivity::class.java, Intent().putExtra("type", type)).setup().get()

    /**
     * With isTake true, "use" opens the effect screen; with false, it returns the path as the
     * activity result.
     */
    private fun camera(isTake: Boolean) = buildActivity(QBTakeCamActivity::class.java,
        Intent().putExtra("type", 3).putExtra("isTake", isTake)).setup().get()

    private fun idle1s() = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun Activity.tap(id: Int) { findViewById<View>(id).performClick(); idle1s() }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.sureColor() = findViewById<TextView>(R.id.tv_sure).currentTextColor
    private fun Intent.target() = component!!.className
    /**
     * Reduces an intent to [target class, type extra, imageUri extra] for one-line comparisons.
     */
    private fun Intent.effect() = listOf(target(), getIntExtra("type", 0), getStringExtra("imageUri"))
    private val hc = QBPictureHcActivity::class.java.name

    private fun QBSelectPictureActivity.tapFirstItem() {
        val rv = findViewById<RecyclerView>(R.id.rv)
        // Measures and lays out the list at 1080x1920 so that it has a first child to click.
        rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        rv.getChildAt(0).findViewById<View>(R.id.iv_choose_pic).performClick()
        idle1s()
    }

    /** Taps "use" with a 2x1 PNG (red, blue) as the capture; returns its path. */
    private fun QBTakeCamActivity.useShot(): String {
        val path = File(dir, "shot.png").apply {
            val bmp = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888)
            bmp.setPixel(0, 0, Color.RED); bmp.setPixel(1, 0, Color.BLUE)
            outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.path
        // Points savedUri at the written PNG, which the use button then reads.
        savedUri = Uri.fromFile(File(path))
        tap(R.id.tv_take_camera_use)
        return path
    }

    @Test
    fun galleryListsImagesNewestFirstAndChoosesOne() {
        TestSupport.grantPermissions()
        // The store holds a, gone, c and b. gone.jpg is never written and c.gif is not listed.
        // b.PNG is accepted despite its upper-case extension. Only b and a show, in reverse store
        // order.
        val a = file("a.jpg"); val b = file("b.PNG")
        val store = FakeMediaStore.register().apply { paths += listOf(a, "$dir/gone.jpg", file("c.gif"), b) }
        val act = gallery(2)
        assertEquals(listOf(b, a), act.DChoosePictureAdapter!!.data.map { it.url })
        // The single query's cursor must be closed once loading is done.
        assertTrue(store.cursors.single().isClosed)

        // Confirming with nothing chosen only shows a toast.
        act.tap(R.id.tv_sure)
        assertEquals("未选择照片", ShadowToast.getTextOfLatestToast())
        // Tapping the same item twice toggles it; the count label and the confirm color follow
        // each tap.
        act.tapFirstItem()
        assertEquals("已选择1项", act.text(R.id.tv_choose_number))
        assertEquals(act.getColor(R.color.color_ffffff), act.sureColor())
        act.tapFirstItem()
        assertEquals("未选择照片", act.text(R.id.tv_choose_number))
        assertEquals(act.getColor(R.color.color_989898), act.sureColor())

        act.tapFirstItem()
        act.tap(R.id.tv_sure)
        // The chosen picture b goes to the effect screen with the gallery's type 2.
        assertEquals(listOf(hc, 2, b), shadowOf(act).nextStartedActivity.effect())
        assertTrue(act.isFinishing)
    }

    @Test
    fun cameraButtonOpensCameraAndReloadsOnPhoto() {
        TestSupport.grantPermissions()
        val a = file("a.jpg")
        FakeMediaStore.register().paths += a
        // From a type-1 gallery, the camera request carries type 0, not the default 9.
        val other = gallery(1).apply { tap(R.id.iv_take_photo) }
        assertEquals(0, shadowOf(other).nextStartedActivityForResult.intent.getIntExtra("type", 9))

        // From type 5 with an item chosen, the camera starts for a result with type -1 and isTake
        // false, so it returns its photo.
        val act = gallery(5)
        act.tapFirstItem()
        act.tap(R.id.iv_take_photo)
        val req = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(QBTakeCamActivity::class.java.name, req.target())
        assertEquals(-1, req.getIntExtra("type", 9))
        assertFalse(req.getBooleanExtra("isTake", true))

        val shot = file("shot.png")
        // The returned photo clears the choice at once, but the list reloads only after the looper
        // runs.
        shadowOf(act).receiveResult(req, Activity.RESULT_OK, Intent().putExtra("imageUri", shot))
        assertEquals("未选择照片", act.text(R.id.tv_choose_number))
        assertEquals(listOf(a), act.DChoosePictureAdapter!!.data.map { it.url })
        idle1s()
        // The reload puts the returned path ahead of the stored ones.
        assertEquals(listOf(shot, a), act.DChoosePictureAdapter!!.data.map { it.url })
    }

    @Test
    fun cameraOpensWithoutCameraAndShowsUsageDialogBelowTen() {
        // A counter the camera screen raises each time it shows the usage dialog.
        val count = { SharedPreUtils.getInstance().getParam("comera_dialog_count", 0) }
        val act = camera(true)
        act.findViewById<View>(R.id.iv_take_picture).performClick() // before the camera is bound: nothing happens
        assertTrue(ShadowDialog.getLatestDialog().let { it is QBTakeCameraUseDialog && it.isShowing })
        assertEquals(1, count())
        // Waits until the bind failure is logged under this tag; the screen must stay open after
        // it.
        TestSupport.waitFor {
            ShadowLog.getLogsForTag("ComicCameraActivity").any { it.msg == "Failed to bind use cases" }
        }
        assertFalse(act.isFinishing)

        // At 10 the dialog is skipped: only the first screen's dialog was ever shown, and the
        // counter stays at 10.
        SharedPreUtils.getInstance().setParam("comera_dialog_count", 10)
        camera(true)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals(10, count())
    }

    @Test
    fun cameraShowsThumbnailTogglesFlashOpensGalleryAndFinishesOnEvent() {
        // A real 8x8 PNG, unlike file(), so the gallery button can decode it as a thumbnail.
        val thumb = File(dir, "thumb.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        FakeMediaStore.register().paths += thumb.path
        val act = camera(true)
        TestSupport.waitFor { act.findViewById<ImageView>(R.id.iv_gallery).drawable != null }
        val light = act.findViewById<ImageView>(R.id.iv_light)
        // Each call taps the flash button and reports the icon's resource: first on, then back to
        // off.
        val icon = { act.tap(R.id.iv_light); shadowOf(light.drawable).createdFromResId }
        assertEquals(R.mipmap.jtsj_ic_camera_title_light_on, icon())
        assertEquals(R.mipmap.jtsj_ic_camera_title_light, icon())

        act.tap(R.id.iv_gallery)
        val next = shadowOf(act).nextStartedActivity
        assertEquals(QBSelectPictureActivity::class.java.name, next.target())
        assertEquals(3, next.getIntExtra("type", 0))
        // A gallery opened from the camera gets type 3 and the isCameraToGallery flag.
        assertTrue(next.getBooleanExtra("isCameraToGallery", false))

        // Posting the string "111" on the default EventBus finishes the camera screen.
        EventBus.getDefault().post("111")
        assertTrue(act.isFinishing)
    }

    @Test
    fun useWritesMirroredPictureAndOpensEffect() {
        val act = camera(true)
        val path = act.useShot()
        val bmp = BitmapFactory.decodeFile(path)
        // The saved picture is mirrored: the red-blue shot comes back blue-red.
        assertEquals(listOf(Color.BLUE, Color.RED), listOf(bmp.getPixel(0, 0), bmp.getPixel(1, 0)))
        // With isTake true, "use" opens the effect screen with type 3 and the written path.
        assertEquals(listOf(hc, 3, path), shadowOf(act).nextStartedActivity.effect())
        assertTrue(act.isFinishing)
    }

    @Test
    fun useFromGalleryReturnsPathAsResult() {
        val act = camera(false)
        val path = act.useShot()
        // With isTake false, the path goes back to the caller as RESULT_OK under imageUri.
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        assertEquals(path, shadowOf(act).resultIntent.getStringExtra("imageUri"))
        assertTrue(act.isFinishing)
    }
}
