package net.lanvovel.fruitbasket.launcher

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import java.io.File
import java.time.Instant
import net.lanvovel.fruitbasket.MainActivity
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.library.LibraryIndex
import net.lanvovel.fruitbasket.storage.Game
import net.lanvovel.fruitbasket.storage.Prefs
import net.lanvovel.fruitbasket.stubs.FolderProvider
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment

/** The app's files folder: the store's root. */
val filesDir: File get() = RuntimeEnvironment.getApplication().filesDir

/** A [fruit] game file of [bytes] in the store, as an earlier import left it. */
fun game(fruit: Fruit, name: String, bytes: ByteArray = ByteArray(64) { it.toByte() }): Game =
    Game(fruit, File(filesDir, "${fruit.title}/games/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) })

/** Records [game] as started on [at] with ROM hash [sha1], as a play session does. */
fun played(game: Game, sha1: String, at: Instant = Instant.now()) =
    LibraryIndex(File(filesDir, "Library")).markStarted(game, sha1, at)

/** A folder of [files] (name to bytes) for the picker to answer with. */
fun folder(name: String, vararg files: Pair<String, ByteArray>): File =
    File(filesDir.parentFile, "picked/$name").apply { mkdirs(); files.forEach { (n, b) -> File(this, n).writeBytes(b) } }

/**
 * MainActivity under a Compose rule, started once [library] has set up the store; the launch
 * update check is pointed at this machine.
 */
class App private constructor(
    private val compose: androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, MainActivity>,
    private val library: () -> Unit,
) : ComposeContentTestRule by compose {
    constructor(library: () -> Unit = {}) : this(createAndroidComposeRule<MainActivity>(), library)

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            Prefs(RuntimeEnvironment.getApplication()).debugUpdateUrl = "http://127.0.0.1:9/update.json"
            library()
            compose.apply(base, description).evaluate()
        }
    }

    val activity: MainActivity get() = compose.activity
    val launcher: GameLauncher get() = activity.launcherForTest
    val prefs get() = launcher.prefs

    /** Answers the picker the app just started with [folder]. */
    fun pick(folder: File) {
        FolderProvider.answer(activity, folder)
        waitForIdle()
    }

    /** The system back button, once the screen has settled (back handlers follow composition). */
    fun back() {
        waitForIdle()
        runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    }
}

/**
 * The contrast ratio (WCAG) of [node] as the window draws it: between the colour most of its box
 * shows (its ground) and the pixel that stands out most from that ground (its ink).
 */
fun contrast(activity: Activity, node: SemanticsNodeInteraction): Double {
    val box = node.fetchSemanticsNode().boundsInWindow
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val pixels = (box.left.toInt().coerceAtLeast(0) until box.right.toInt().coerceAtMost(view.width)).flatMap { x ->
        (box.top.toInt().coerceAtLeast(0) until box.bottom.toInt().coerceAtMost(view.height)).map { y -> bitmap.getPixel(x, y) }
    }
    fun luminance(c: Int) = listOf(Color.red(c), Color.green(c), Color.blue(c)).map { v ->
        (v / 255.0).let { if (it <= 0.03928) it / 12.92 else Math.pow((it + 0.055) / 1.055, 2.4) }
    }.let { 0.2126 * it[0] + 0.7152 * it[1] + 0.0722 * it[2] }
    val ground = luminance(pixels.groupingBy { it }.eachCount().maxBy { it.value }.key)
    return pixels.maxOf { luminance(it).let { l -> (maxOf(l, ground) + 0.05) / (minOf(l, ground) + 0.05) } }
}
