package net.lanvovel.fruitbasket.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import java.io.File
import net.lanvovel.fruitbasket.MainActivity
import net.lanvovel.fruitbasket.storage.Prefs
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Stand-in for the device that starts the app: runs MainActivity in its host (Robolectric),
 * answers its document picker with the files of the folder given as -Dgames (through
 * [FolderProvider]) and writes a PNG of the settled screen before and after the import:
 *
 *     mvn -B test -Dtest=Start -Dgames=/path/to/folder [-Dshots=target/start]
 *
 * The launch update check is pointed at this machine.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                Prefs(RuntimeEnvironment.getApplication()).debugUpdateUrl = "http://127.0.0.1:9/update.json"
                base.evaluate()
            }
        }
    }.around(app)

    @Test fun run() {
        val games = File(System.getProperty("games") ?: error("name the folder of games: -Dgames=/path"))
        val shots = File(System.getProperty("shots") ?: "target/start").apply { mkdirs() }
        shot(File(shots, "before.png"))
        app.onNodeWithTag("firstRun.add").performClick()
        // The clock stands still from here, so the import's toast is still up for the second PNG
        app.mainClock.autoAdvance = false
        FolderProvider.answer(app.activity, games)
        app.waitUntil(60_000) { app.activity.launcherForTest.importMessage != null }
        app.mainClock.advanceTimeByFrame()
        println("import: ${app.activity.launcherForTest.importMessage}")
        shot(File(shots, "after.png"))
    }

    /** The settled screen as a PNG. */
    private fun shot(file: File) {
        app.waitForIdle()
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        app.runOnUiThread { view.draw(Canvas(bitmap)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen -> ${file.absolutePath}")
    }
}
