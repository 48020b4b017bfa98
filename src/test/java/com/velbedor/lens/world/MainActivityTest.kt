/*
 * Starts MainActivity under Robolectric and checks that MeFragment sits in its container and that
 * the six entry labels read as listed. Koin is stopped after each test.
 */
package com.velbedor.lens.world

import android.widget.TextView
import com.velbedor.lens.world.mtui.MainActivity
import com.velbedor.lens.world.mtui.mine.MeFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun startShowsPictureListAndEntries() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The fragment is found by container id, so the layout must host MeFragment there.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.me_fragment) is MeFragment)
        val entries = listOf(R.id.tv_setting, R.id.tv_cartoon, R.id.tv_anime, R.id.tv_colourize, R.id.tv_dehaze, R.id.tv_contrast)
            .map { activity.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("设置", "卡通", "动漫", "上色", "去雾", "增强"), entries)
    }
}
