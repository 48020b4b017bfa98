/*
 * Robolectric tests for the settings screen and the screens it opens, with the local server
 * started before each test and Koin stopped after it. They cover the version label, the switch
 * stored in MmkvUtil under person_p, and the agreement pages whose URLs are fetched and cached in
 * MmkvUtil. They also cover the update check, about, feedback, and the two reset flows that clear
 * stored data and finish open activities. A shadow records the WebView debugging flag.
 */
package com.velbedor.lens.world

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.velbedor.lens.world.mtdialog.PermissionDialog
import com.velbedor.lens.world.mtdialog.QBNewVersionDialog
import com.velbedor.lens.world.mtui.MainActivity
import com.velbedor.lens.world.mtui.mine.QBAboutUsActivity
import com.velbedor.lens.world.mtui.mine.QBFeedbackActivity
import com.velbedor.lens.world.mtui.mine.SettingActivity
import com.velbedor.lens.world.mtui.webview.WeActivity
import com.velbedor.lens.world.mtui.webview.WebConfig
import com.velbedor.lens.world.net.QBRetrofitClient
import com.velbedor.lens.world.util.MmkvUtil
import com.velbedor.lens.world.util.SharedPreUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.startServer()
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Sets the class on any intent, so intents taken from nextStartedActivity can be started as
     * real activities.
     */
    private fun <T : Activity> launch(intent: Intent, type: Class<T>): T =
        Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get()

    private fun settings() = launch(Intent(), SettingActivity::class.java)

    private fun Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
        // idle() runs only tasks that are due now; delayed tasks need idleFor.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogTap(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun webView(activity: Activity) = shadowOf(activity.findViewById<WebView>(R.id.webView))

    @Test
    fun versionLabelSwitchAndBack() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.tap(R.id.tv_setting)
        assertEquals(SettingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Stored before the settings screen starts, so the switch comes up checked.
        MmkvUtil.set("person_p", true)
        val activity = settings()
        assertEquals("V 1.0.0", activity.findViewById<TextView>(R.id.tv_version).text)
        val switch = activity.findViewById<CheckBox>(R.id.cb_switch)
        assertTrue(switch.isChecked)
        // The click toggles the box and writes false back under the same key.
        switch.performClick()
        assertFalse(MmkvUtil.getBoolean("person_p"))
        activity.tap(R.id.iv_back)
        assertTrue(activity.isFinishing)
    }

    /** Records whether remote debugging of WebViews was switched on. */
    @Implements(WebView::class)
    class DebugFlagWebView : ShadowWebView() {
        /**
         * Robolectric calls this static in place of WebView.setWebContentsDebuggingEnabled. The
         * value stays null when nothing calls it.
         */
        companion object {
            var debugging: Boolean? = null
            @JvmStatic @Implementation(methodName = "setWebContentsDebuggingEnabled")
            fun recordDebugging(enabled: Boolean) { debugging = enabled }
        }
    }

    @Test
    @Config(shadows = [DebugFlagWebView::class])
    fun privacyRowFetchesAgreementAndLoadsIt() {
        val activity = settings()
        activity.tap(R.id.rl_ys)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("隐私政策", intent.getStringExtra(WebConfig.ARG_TITLE))
        val web = launch(intent, WeActivity::class.java)
        // The URL is fetched from the server first, so the test waits until the WebView has loaded
        // anything.
        TestSupport.waitFor { web.findViewById<WebView>(R.id.webView).let { shadowOf(it).lastLoadedUrl } != null }
        assertEquals(MmkvUtil.getString("privacy_agreement"), webView(web).lastLoadedUrl)
        // One fetch stores all four agreement URLs under their keys, each pointing at the local
        // server.
        assertTrue(MmkvUtil.getString("privacy_agreement").endsWith("/pages/privacy.html"))
        listOf("user_agreement", "sdk_list_agreement", "detailed_list_agreement")
            .forEach { assertTrue(it, MmkvUtil.getString(it).startsWith("http://127.0.0.1:")) }
        // A page title from the chrome client must not replace the title passed in the intent.
        webView(web).webChromeClient!!.onReceivedTitle(web.findViewById(R.id.webView), "page")
        assertEquals("隐私政策", web.findViewById<TextView>(R.id.tv_title).text)
        // The app is not debuggable, so its pages stay closed to a connected debugger
        assertEquals(false, DebugFlagWebView.debugging)
    }

    @Test
    fun agreementWithoutServerLoadsErrorPageAndCachedKeyLoadsWithoutFetch() {
        // The fetch to port 1 fails, so the screen loads the error page URL instead.
        QBRetrofitClient.host = "http://127.0.0.1:1/"
        val failed = launch(Intent().putExtra(WebConfig.ARG_URL, "user_agreement"), WeActivity::class.java)
        TestSupport.waitFor { webView(failed).lastLoadedUrl != null }
        assertEquals("https://error/", webView(failed).lastLoadedUrl)
        MmkvUtil.set("user_agreement", "http://cached/user.html")
        WebConfig.showWeb(failed, "user_agreement", "用户协议", 1)
        val cached = launch(shadowOf(failed).nextStartedActivity, WeActivity::class.java)
        // Gives background work a moment, then runs the posted main-thread tasks before checking.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("http://cached/user.html", webView(cached).lastLoadedUrl)
    }

    @Test
    fun newerVersionShowsDialog() {
        val activity = settings()
        activity.tap(R.id.rl_update)
        TestSupport.waitFor { ShadowDialog.getLatestDialog() is QBNewVersionDialog }
        // The title carries the version from the update answer; 9.9.9 is newer than the app's
        // 1.0.0.
        assertEquals("发现新版本 V9.9.9", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_title).text)
        dialogTap(R.id.tv_sure)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun sameVersionToastsLatest() {
        // With the installed version set to 9.9.9, the check finds nothing newer: a toast shows
        // and no dialog.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "9.9.9"
        settings().tap(R.id.rl_update)
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "您已是最新版本" }
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun aboutAndFeedback() {
        val activity = settings()
        activity.tap(R.id.rl_about)
        val about = launch(shadowOf(activity).nextStartedActivity, QBAboutUsActivity::class.java)
        assertEquals("V 1.0.0", about.findViewById<TextView>(R.id.tv_version).text)
        activity.tap(R.id.rl_fb)
        val feedback = launch(shadowOf(activity).nextStartedActivity, QBFeedbackActivity::class.java)
        feedback.tap(R.id.tv_submit)
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast())
        feedback.findViewById<EditText>(R.id.et_content).setText("更多滤镜")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        feedback.tap(R.id.tv_submit)
        TestSupport.waitFor { feedback.isFinishing }
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Both reset flows act after a three-second delay: the permission value is zeroed, the
     * agreement and privacy flags are cleared, the templates list is emptied and each given
     * activity is finished.
     */
    private fun assertResetAfterThreeSeconds(vararg activities: Activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Reads mmkv_default directly; the default -1 tells a missing key apart from the expected
        // 0.
        assertEquals(0L, app.getSharedPreferences("mmkv_default", Context.MODE_PRIVATE).getLong("permission", -1))
        assertFalse(MmkvUtil.getBoolean("agreement"))
        assertFalse(MmkvUtil.getBoolean("person_p"))
        assertTrue(SharedPreUtils.getInstance().getDataList<String>("templates").isEmpty())
        activities.forEach { assertTrue(it.isFinishing) }
    }

    private fun storeUserData() {
        MmkvUtil.set("agreement", true)
        MmkvUtil.set("person_p", true)
        SharedPreUtils.getInstance().setDataList("templates", listOf("a.png"))
    }

    @Test
    fun deleteAccountTakesTwoStepsThenResets() {
        storeUserData()
        // An open MainActivity must finish too, so the reset closes more than the settings screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val activity = settings()
        activity.tap(R.id.rl_delete)
        assertEquals("注销提示", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_title).text)
        // The first dialog's confirm opens a second, stronger one; only that second confirm
        // resets.
        dialogTap(R.id.tv_sure)
        assertEquals("确认注销", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_title).text)
        dialogTap(R.id.tv_sure)
        assertEquals("已注销，3s后将自动退出应用", ShadowToast.getTextOfLatestToast())
        assertResetAfterThreeSeconds(main, activity)
    }

    @Test
    fun revokeAgreementResets() {
        storeUserData()
        val activity = settings()
        activity.tap(R.id.rl_delete_user)
        val content = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_content).text
        // The revoke text names the app.
        assertTrue(content.contains(app.getString(R.string.app_name)))
        dialogTap(R.id.tv_sure)
        assertEquals("已撤销协议，3s后将自动退出应用", ShadowToast.getTextOfLatestToast())
        assertResetAfterThreeSeconds(activity)
    }

    @Test
    fun permissionDialogShowsOncePerCodeAndBackFinishesOwner() {
        val activity = settings()
        // Code "0" titles the dialog with the device permission.
        val dialog = PermissionDialog(activity, "0").apply { setOwnerActivity(activity) }
        dialog.show()
        assertEquals("设备权限", dialog.findViewById<TextView>(R.id.tv_permission_name).text)
        dialog.dismiss()
        // Showing the same dialog again after dismiss leaves it hidden, while a new dialog for
        // code "1" still shows.
        dialog.show()
        assertFalse(dialog.isShowing)
        val storage = PermissionDialog(activity, "1").apply { show() }
        assertEquals("存储权限", storage.findViewById<TextView>(R.id.tv_permission_name).text)
        // Without an owner activity, back leaves the dialog open.
        storage.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(storage.isShowing)
        // Once it has an owner, back finishes that activity.
        dialog.setOwnerActivity(activity)
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }
}
