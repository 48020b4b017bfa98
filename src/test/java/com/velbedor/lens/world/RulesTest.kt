/*
 * Checks two shared rules. AppSizeUtils.isUpdata compares dotted version strings part by part. The
 * click extension drops repeat taps that come within LAZY_CLICK_WINDOW of main-looper time.
 */
package com.velbedor.lens.world

import android.os.Looper
import android.view.View
import com.velbedor.lens.world.app.LAZY_CLICK_WINDOW
import com.velbedor.lens.world.app.click
import com.velbedor.lens.world.util.AppSizeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun isUpdataComparesDottedVersions() {
        assertTrue(AppSizeUtils.isUpdata("1.0.0", "1.0.1"))
        // Parts compare as numbers, not as text: 9 is less than 10.
        assertTrue(AppSizeUtils.isUpdata("1.9", "1.10"))
        assertTrue(AppSizeUtils.isUpdata("1.0", "1.0.1"))
        assertFalse(AppSizeUtils.isUpdata("1.0.0", "1.0.0"))
        // A missing trailing part counts as 0, so 1.2 equals 1.2.0, while 1.0 is older than 1.0.1.
        assertFalse(AppSizeUtils.isUpdata("1.2", "1.2.0"))
        assertFalse(AppSizeUtils.isUpdata("2.0.0", "1.9.9"))
        assertFalse(AppSizeUtils.isUpdata("1.0.1", "1.0"))
    }

    @Test
    fun tapsInsideTheLazyWindowAreDropped() {
        var taps = 0
        val view = View(RuntimeEnvironment.getApplication())
        view.click { taps++ }
        view.performClick()
        view.performClick()
        assertEquals(1, taps)
        // Advancing the looper clock by the full window makes the view accept taps again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LAZY_CLICK_WINDOW))
        view.performClick()
        assertEquals(2, taps)
    }
}
