/*
 * Robolectric tests for the picture list on the main screen's fragment, which shows the templates
 * string list stored in SharedPreUtils. Each test seeds that list before starting MainActivity and
 * writes real files to the cache directory. The tests cover filtering and order, opening a
 * picture, edit mode with selection and delete, and the delayed pull-to-refresh reload. They also
 * cover how the entry buttons act on granted and on denied permissions. Koin is stopped after each
 * test.
 */
package com.velbedor.lens.world

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velbedor.lens.world.bean.QBMinePicBean
import com.velbedor.lens.world.mtui.MainActivity
import com.velbedor.lens.world.mtui.camera.QBSelectPictureActivity
import com.velbedor.lens.world.mtui.camera.QBTakeCamActivity
import com.velbedor.lens.world.mtui.mine.QBShowPicActivity
import com.velbedor.lens.world.util.SharedPreUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MeFragmentTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Writes a real file, since paths of missing files are left out of the list.
     */
    private fun picture(name: String) = File(app.cacheDir, name).apply { writeText(name) }.path

    /**
     * Templates must be stored before the activity starts, because the fragment reads them when
     * created.
     */
    private fun start(vararg templates: String): MainActivity {
        SharedPreUtils.getInstance().setDataList("templates", templates.toList())
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { TestSupport.waitFor { true } }
    }

    /**
     * Reads the adapter's data as picture paths, in display order.
     */
    private fun MainActivity.shown() =
        (findViewById<RecyclerView>(R.id.rv_mine_fragment).adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>)
            .data.map { (it as QBMinePicBean).picUrl }

    private fun MainActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun MainActivity.tapPicture(position: Int) {
        // Clicks the item view directly; unlike tap, it does not idle the looper.
        findViewById<RecyclerView>(R.id.rv_mine_fragment).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun listShowsExistingTemplatesNewestFirst() {
        val a = picture("a.png")
        val b = picture("b.png")
        // Stored as b, gone, a: the missing file is dropped and the rest keep the stored order,
        // giving b then a.
        val activity = start(b, File(app.cacheDir, "gone.png").path, a)
        assertEquals(listOf(b, a), activity.shown())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_edit).visibility)
    }

    @Test
    fun emptyListShowsTipAndHidesEdit() {
        val activity = start()
        assertTrue(activity.findViewById<TextView>(R.id.tv_tip).text.startsWith("暂无照片内容"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_edit).visibility)
    }

    @Test
    fun tapOpensPicture() {
        val a = picture("a.png")
        val activity = start(a)
        activity.tapPicture(0)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(QBShowPicActivity::class.java.name, next.component!!.className)
        assertEquals(a, next.getStringExtra("url"))
    }

    @Test
    fun editSelectsAndDeletesChosenPictures() {
        val a = picture("a.png")
        val b = picture("b.png")
        val activity = start(a, b)
        // The first delete tap, made outside edit mode, asserts nothing. Entering edit mode then
        // relabels the edit button.
        activity.tap(R.id.tv_delete)
        activity.tap(R.id.tv_edit)
        assertEquals("取消", activity.findViewById<TextView>(R.id.tv_edit).text)
        activity.tap(R.id.tv_delete)
        assertEquals("请先选择要删除的图片~", ShadowToast.getTextOfLatestToast())
        // Position 1 is b; choosing it and confirming the dialog leaves only a, both in storage
        // and in the list.
        activity.tapPicture(1)
        assertEquals("选择1张照片", activity.findViewById<TextView>(R.id.tv_delete_number).text)
        activity.tap(R.id.tv_delete)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_sure).performClick()
        assertEquals(listOf(a), SharedPreUtils.getInstance().getDataList<String>("templates"))
        assertEquals(listOf(a), activity.shown())
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancelEditClearsChoice() {
        val activity = start(picture("a.png"))
        activity.tap(R.id.tv_edit)
        activity.tapPicture(0)
        // Leaving edit mode clears the choice, so after re-entering, delete still has nothing to
        // remove.
        activity.tap(R.id.tv_edit)
        activity.tap(R.id.tv_edit)
        activity.tap(R.id.tv_delete)
        assertEquals("请先选择要删除的图片~", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pullToRefreshReloads() {
        val activity = start()
        SharedPreUtils.getInstance().setDataList("templates", listOf(picture("new.png")))
        // The refresh listener is a private field, so reflection reads mListener and calls it as a
        // pull gesture would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        fun pull(a: Activity) = (listener.get(a.findViewById(R.id.refresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        pull(activity)
        // The reload is delayed: nothing is shown right after the pull, and the new picture
        // appears after two seconds.
        assertEquals(0, activity.shown().size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, activity.shown().size)

        // Leaving within the two seconds drops the reload
        val left = Robolectric.buildActivity(MainActivity::class.java).setup()
        pull(left.get())
        // No assertion follows; the test passes as long as idling past the delay throws nothing.
        left.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun grantedPermissionsOpenCameraOrGallery() {
        // With every permission granted, entries start screens directly: cartoon opens the camera
        // with type 1, colourize opens the gallery with type 3.
        TestSupport.grantPermissions()
        val activity = start()
        activity.tap(R.id.tv_cartoon)
        val camera = shadowOf(activity).nextStartedActivity
        assertEquals(QBTakeCamActivity::class.java.name, camera.component!!.className)
        assertEquals(1, camera.getIntExtra("type", 0))
        assertTrue(camera.getBooleanExtra("isTake", false))
        activity.tap(R.id.tv_colourize)
        val gallery = shadowOf(activity).nextStartedActivity
        assertEquals(QBSelectPictureActivity::class.java.name, gallery.component!!.className)
        assertEquals(3, gallery.getIntExtra("type", 0))
    }

    @Test
    fun deniedPermissionsShowTipThatAsksAgainOrOpensSettings() {
        val activity = start()
        // The system's answer to the last request: every permission denied
        fun deny() {
            val request = shadowOf(activity).nextStartedActivity
            // Answers the request that Robolectric recorded with a denial for each permission
            // named in it.
            val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_DENIED }))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The rationale flag on the permission at index 2 picks the dialog's cancel path. With the
        // flag on, cancel asks again; with it off, cancel opens the app's settings.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(TestSupport.permissions[2], true)
        activity.tap(R.id.tv_dehaze)
        deny()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_cancle).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Peeking leaves the new request queued, for the second deny() to answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).peekNextStartedActivity().action)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(TestSupport.permissions[2], false)
        deny()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_cancle).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
