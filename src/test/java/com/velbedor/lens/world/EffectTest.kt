/*
 * Robolectric tests for the effect screen and the two screens it hands its result to, run against
 * the local server that setUp starts before each test. Each test writes synthetic images to the
 * app's cache directory and starts a screen with string or int extras. It then drives the screen
 * by clicks and main-looper time. It checks the next started activity, the saved file, the
 * templates list in SharedPreUtils and the toasts shown. Koin is stopped after every test.
 */
package com.velbedor.lens.world

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velbedor.lens.world.mtdialog.QBQuitTipDialog
import com.velbedor.lens.world.mtui.camera.QBImgEnhanceActivity
import com.velbedor.lens.world.mtui.camera.QBPictureHcActivity
import com.velbedor.lens.world.mtui.camera.QBResultCameraActivity
import com.velbedor.lens.world.net.QBRetrofitClient
import com.velbedor.lens.world.util.SharedPreUtils
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EffectTest {

    /**
     * Each test needs TestSupport's server; the unknown-host case below shows that the screen
     * fails without a reachable host.
     */
    @Before
    fun setUp() = TestSupport.startServer()

    @After
    fun tearDown() {
        // Clears the global Koin context so the next test's application can start it again.
        stopKoin()
    }

    /**
     * Returns the path of a 64x48 picture whose two halves hold different gradients, so every
     * effect gets varied input.
     */
    private fun image(name: String, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): String {
        val bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        for (x in 0 until 64) for (y in 0 until 48)
            // Every channel stays in 0..255: for example, (10, 4) is rgb(80, 20, 40) and (40, 4)
            // is rgb(30, 184, 160).
            bmp.setPixel(x, y, if (x < 32) Color.rgb(x * 8, y * 5, 40) else Color.rgb(30, 200 - y * 4, x * 4))
        val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
        file.outputStream().use { bmp.compress(format, 90, it) }
        return file.path
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun tap(a: Activity, id: Int) = assertTrue(a.findViewById<View>(id).performClick())
    private fun <T : Activity> start(cls: Class<T>, vararg extras: Pair<String, Any>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        // Only Int and String values are supported; any other type fails the String cast.
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    @Test
    fun eachTypeSavesItsResultAndUnlockOpensResultScreen() {
        val input = image("in.jpg")
        val results = mutableSetOf<List<Int>>()
        // No result yet: unlock does nothing (own screen without image; with one, setup() may idle the answer in)
        val none = start(QBPictureHcActivity::class.java, "type" to 1)
        tap(none, R.id.ly_view_unlock_video)
        assertNull(shadowOf(none).nextStartedActivity)
        assertFalse(none.isFinishing)
        // All five types run on the same input, so their outputs can be compared.
        for (type in 1..5) {
            val a = start(QBPictureHcActivity::class.java, "type" to type, "imageUri" to input)
            // The result arrives asynchronously, so the test waits until the screen holds a save
            // path.
            TestSupport.waitFor { a.getSavePath() != null }
            val saved = File(a.getSavePath()!!)
            // Compares the saved file's first four bytes with a fixed header.
            assertArrayEquals(byteArrayOf(-119, 80, 78, 71), saved.readBytes().copyOf(4))
            val bmp = BitmapFactory.decodeFile(saved.path)
            // Reads all 3072 (64 times 48) pixels into a list; the set keeps only distinct
            // outputs.
            results += IntArray(64 * 48).also { bmp.getPixels(it, 0, 64, 0, 0, 64, 48) }.toList()
            assertEquals(View.GONE, a.findViewById<View>(R.id.iv_composition).visibility)
            assertEquals(View.GONE, a.findViewById<View>(R.id.tv_composition_tip).visibility)
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ly_title_top).visibility)
            tap(a, R.id.ly_view_unlock_video)
            val next = shadowOf(a).nextStartedActivity
            // Type 5 goes to the enhance screen and also passes the input as firstImage; types 1
            // to 4 go to the result screen without it.
            val expected = if (type == 5) QBImgEnhanceActivity::class.java else QBResultCameraActivity::class.java
            assertEquals(expected.name, next.component!!.className)
            assertEquals(saved.path, next.getStringExtra("savePath"))
            assertEquals(if (type == 5) input else null, next.getStringExtra("firstImage"))
            // The effect screen finishes itself once it has opened the next one.
            assertTrue(a.isFinishing)
        }
        // Five distinct pixel lists mean that no two types produced the same picture.
        assertEquals(5, results.size)
    }

    @Test
    fun answerWithoutImageOrUnknownHostClosesScreen() {
        // The compressor re-encodes every file it accepts to a JPEG the server decodes: send bad Base64 directly
        val bad = start(QBPictureHcActivity::class.java, "type" to 4)
        // Calling getDehaze directly skips the compressor. The screen must close, keeping neither
        // an image in its configs nor a save path.
        bad.getDehaze(mapOf("image" to "bm02UIFeKUtpHDoh", "access_token" to ""))
        TestSupport.waitFor { bad.isFinishing }
        assertNull(bad.getConfigs()!!.image)
        assertNull(bad.getSavePath())

        // The reserved .invalid domain does not resolve, so the request fails; the screen shows
        // the network toast and closes.
        QBRetrofitClient.host = "http://lens-world.invalid/"
        val a = start(QBPictureHcActivity::class.java, "type" to 1, "imageUri" to image("in.jpg"))
        TestSupport.waitFor { a.isFinishing }
        assertEquals("请检查网络", ShadowToast.getTextOfLatestToast())
        assertNull(a.getSavePath())
    }

    @Test
    fun resultScreenSavesThenFinishesAndQuitDialogCloses() {
        // The fake store collects the paths that the screen inserts; they are checked after the
        // save.
        val store = FakeMediaStore.register()
        // Seeds one older entry, so the new path must go in front: [path, /old.png].
        SharedPreUtils.getInstance().setDataList("templates", listOf("/old.png"))
        val path = image("out.png", Bitmap.CompressFormat.PNG)
        val a = start(QBResultCameraActivity::class.java, "savePath" to path)
        val button = a.findViewById<TextView>(R.id.tv_complte)
        tap(a, R.id.tv_complte)
        assertEquals(listOf(path, "/old.png"), SharedPreUtils.getInstance().getDataList<String>("templates"))
        assertEquals(listOf(path), store.paths)
        // While saving, the progress dialog shows and the button keeps its save label.
        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals(a.getString(R.string.saveing), shadowOf(progress).message.toString())
        assertEquals("保存", button.text.toString())
        // Two seconds of looper time let the delayed completion run: the label changes, the toast
        // shows and the dialog closes.
        idle(2000)
        assertEquals("完成", button.text.toString())
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        assertFalse(progress.isShowing)
        // A second tap, on the button now labelled done, finishes the screen.
        tap(a, R.id.tv_complte)
        assertTrue(a.isFinishing)

        // A fresh screen: close opens the quit tip dialog, and its confirm button finishes the
        // screen.
        val b = start(QBResultCameraActivity::class.java, "savePath" to path)
        tap(b, R.id.iv_close)
        val dialog = ShadowDialog.getLatestDialog() as QBQuitTipDialog
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<View>(R.id.tv_sure).performClick())
        assertTrue(b.isFinishing)
    }

    @Test
    fun enhanceScreenShowsBothImagesAndSavesResult() {
        val first = image("in.jpg")
        val result = image("out.png", Bitmap.CompressFormat.PNG)
        val a = start(QBImgEnhanceActivity::class.java, "savePath" to result, "firstImage" to first)
        val views = listOf(R.id.iv_first_picture, R.id.iv_now_picture).map { a.findViewById<ImageView>(it) }
        // Both images load asynchronously, so the test waits until each view has a drawable before
        // saving.
        TestSupport.waitFor { views.all { it.drawable != null } }
        tap(a, R.id.tv_complte)
        // Only the result path is stored, not firstImage.
        assertEquals(listOf(result), SharedPreUtils.getInstance().getDataList<String>("templates"))
    }
}
