/*
 * Starts MainActivity with Robolectric and begins a Crabapple game. It then sends a configuration
 * change that turns night mode on and leaves the other uiMode bits alone. The same activity and
 * the same playing session must survive the change. After quitting to the launcher, a pixel drawn
 * from the window's decor view must match Palette.bg's night colour.
 */
package net.lanvovel.fruitbasket.launcher

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import net.lanvovel.fruitbasket.MainActivity
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.storage.Prefs
import net.lanvovel.fruitbasket.theme.Palette
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Jobs 2 and 15: the system's night mode switched while a game runs, as the system does it (the
 * activity is kept when its manifest entry handles the change, else recreated).
 */
@RunWith(RobolectricTestRunner::class)
class NightModeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aNightModeSwitchKeepsTheActivityAndItsGameAndTheThemeFollows() {
        // Points the update check at a local address.
        Prefs(RuntimeEnvironment.getApplication()).debugUpdateUrl = "http://127.0.0.1:9/update.json"
        val game = game(Fruit.CRABAPPLE, "Beta.nes")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.launcherForTest.play(game)
        val session = activity.playingForTest
        // Only the night bits of uiMode change: the mask clears the current night value, and
        // UI_MODE_NIGHT_YES is or'ed in.
        controller.configurationChange(Configuration(activity.resources.configuration).apply {
            uiMode = Configuration.UI_MODE_NIGHT_YES or (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv())
        })
        // assertSame rather than assertEquals, since a recreated activity would be a new instance.
        assertSame(activity, controller.get())
        assertSame(session, activity.playingForTest)
        // Back in the launcher, its ground is the night one
        activity.launcherForTest.quit()
        // waitForIdle lets the launcher recompose before the decor view is drawn into the bitmap.
        compose.waitForIdle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Samples one pixel in from the left edge at half the view's height.
        assertEquals(Palette.bg.night.color.toArgb(), bitmap.getPixel(1, view.height / 2))
    }
}
