package net.lanvovel.fruitbasket.play

import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.time.Duration
import net.lanvovel.fruitbasket.MainActivity
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.core.InputMask
import net.lanvovel.fruitbasket.emulation.PlaySession
import net.lanvovel.fruitbasket.storage.Game
import net.lanvovel.fruitbasket.stubs.FolderProvider
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.shadows.ShadowInputManager
import org.robolectric.util.ReflectionHelpers

/** What the play tests share: importing games through the picker, playing them, reading the picture. */
abstract class PlayTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()

    val activity: MainActivity get() = rule.activity
    val launcher get() = activity.launcherForTest
    val session: PlaySession get() = activity.playingForTest!!

    /** Import [files] (name to bytes) through "Add your games" and the document picker. */
    fun import(vararg files: Pair<String, ByteArray>) {
        val dir = tmp.newFolder()
        for ((name, bytes) in files) File(dir, name).writeBytes(bytes)
        rule.onNodeWithTag("firstRun.add").performScrollTo().performClick()
        rule.waitForIdle()
        FolderProvider.answer(activity, dir)
        rule.waitUntil(5000) { launcher.games.size >= files.size }
    }

    fun game(fruit: Fruit): Game = launcher.games.first { it.fruit == fruit }

    /** Start [game] the way the launcher does and wait for its first frame. */
    fun play(game: Game, slot: Int? = null): PlaySession {
        rule.runOnUiThread { launcher.play(game, slot) }
        rule.waitUntil(5000) { activity.playingForTest?.let { frame(it) != null } == true }
        return session
    }

    /** The newest picture the loop published, as bytes, or null before the first. */
    fun frame(s: PlaySession = session): ByteArray? {
        var out: ByteArray? = null
        s.loop.frames.read(0) { src, _, _ -> out = ByteArray(src.remaining()).also { src.get(it) } }
        return out
    }

    /** The picture's first pixel (RGBA), where the stand-in's cursor sits on a blank ROM. */
    fun cursor(): Int = frame()!!.let { (it[0].toInt() and 0xFF) or (it[1].toInt() and 0xFF shl 8) or (it[2].toInt() and 0xFF shl 16) }

    /** Wait until [check] holds, idling the main looper (the session's polls and posts) in between. */
    fun await(ms: Long = 5000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            rule.waitForIdle()
        }
    }

    /** Hold [tag]'s control for a moment and release it. */
    fun hold(tag: String, whileHeld: () -> Unit) {
        rule.onNodeWithTag(tag).performTouchInput { down(center) }
        rule.waitForIdle()
        whileHeld()
        rule.onNodeWithTag(tag).performTouchInput { up() }
        rule.waitForIdle()
    }

    /** Whether Pear's stylus dot shows on its lower screen. */
    fun dot() = frame()!!.let { f -> (256 * 192 until 256 * 384).any { f[it * 4] == (-1).toByte() && f[it * 4 + 2] == (-1).toByte() } }

    /** Turn the phone to landscape: MainActivity keeps running and lays its screen out anew. */
    fun turn() {
        RuntimeEnvironment.setQualifiers("w800dp-h400dp")
        rule.waitForIdle()
    }

    /** The system back button, once the screen has settled. */
    fun back() {
        rule.waitForIdle()
        rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /** The renderer of the play screen's GL view, which the host never calls. */
    fun renderer(): GLSurfaceView.Renderer {
        fun find(v: View): GLSurfaceView? = v as? GLSurfaceView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return ReflectionHelpers.getField(find(activity.window.decorView)!!, "mRenderer")
    }

    /** Give the renderer the play screen's surface at its current size and draw one frame. */
    fun drawScreen() {
        val screen = rule.onNodeWithTag("play.screen").fetchSemanticsNode().size
        renderer().run { onSurfaceCreated(null, null); onSurfaceChanged(null, screen.width, screen.height); onDrawFrame(null) }
    }

    /** Connect a gamepad the way the input manager reports one. */
    fun connectPad(name: String = "Pad"): InputDevice {
        val pad = ShadowInputDevice.makeInputDeviceNamed(name).apply {
            ReflectionHelpers.setField(this, "mId", 7)
            ReflectionHelpers.setField(this, "mSources", InputDevice.SOURCE_GAMEPAD)
        }
        val input = activity.getSystemService(android.hardware.input.InputManager::class.java)!!
        (shadowOf(input) as ShadowInputManager).addInputDevice(pad)
        rule.runOnUiThread { controller().onInputDeviceAdded(7) }
        rule.waitForIdle()
        return pad
    }

    fun disconnectPad() {
        val input = activity.getSystemService(android.hardware.input.InputManager::class.java)!!
        (shadowOf(input) as ShadowInputManager).removeInputDevice(7)
        rule.runOnUiThread { controller().onInputDeviceRemoved(7) }
        rule.waitForIdle()
    }

    fun key(code: Int, down: Boolean) = rule.runOnUiThread {
        activity.window.callback.dispatchKeyEvent(
            KeyEvent(0, 0, if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, code, 0, 0, 7, 0),
        )
    }

    private fun controller(): ControllerInput = ReflectionHelpers.getField(activity, "controller")

    companion object {
        /** A blank ROM: the stand-in's picture is then still, so only the cursor changes. */
        val blank = ByteArray(65536)
        val A = InputMask.A
    }
}
