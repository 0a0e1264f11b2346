/*
 * Drives the whole app under Robolectric in a 400x800 dp portrait window: games are imported
 * through the picker, started through the launcher, then steered by tagged nodes on the compose
 * tree, by keys and motion events from a fake pad and by lifecycle moves. The assertions read the
 * newest published frame, the session's fields, the stored prefs and records, and files on disk.
 * The PlayTest helpers do the waiting: play returns only after a first frame, and await idles the
 * main looper until a check holds, so most steps act and then await. Colours come from cursor,
 * which packs the first pixel as red in the low byte, then green, then blue.
 */
package net.lanvovel.fruitbasket.play

import android.content.Context
import android.os.VibratorManager
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import net.lanvovel.fruitbasket.core.CoreError
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.core.InputMask
import net.lanvovel.fruitbasket.core.N64Pak
import net.lanvovel.fruitbasket.emulation.AudioOutput
import net.lanvovel.fruitbasket.emulation.AudioRing
import net.lanvovel.fruitbasket.emulation.EmulationLoop
import net.lanvovel.fruitbasket.launcher.contrast
import net.lanvovel.fruitbasket.render.ScaleMode
import net.lanvovel.fruitbasket.render.ScreenArrangement
import net.lanvovel.fruitbasket.storage.StateStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 15 to 22: a game imported from MainActivity, then played on the stand-in cores. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class PlayJobsTest : PlayTest() {
    /**
     * Twelve ROM names, one for each fruit the importer sorts by extension; Kumquat's game is
     * written straight into its folder below.
     */
    private val roms = listOf("strawberry.gba", "crabapple.nes", "olive.gb", "mulberry.sfc", "pear.nds", "fig.exe",
        "coconut.a26", "kiwi.pce", "cherry.sms", "durian.neo", "plum.md", "starfruit.z64")

    @Test fun everyFruitPlaysItsFramesUnderTheTitleAndFps() {
        import(*roms.map { it to blank }.toTypedArray())
        // An .elf program is no probed disc image, so it goes straight into Kumquat's folder.
        File(activity.filesDir, "Kumquat/games/kumquat.elf").writeBytes(blank)
        // rescan picks up the file written directly to disk, which the import never saw.
        rule.runOnUiThread { launcher.rescan() }
        // Cherry goes first through the library route, cover then continue, which counts as one
        // play.
        rule.onNodeWithTag("library.cover.cherry").performClick()
        rule.onNodeWithTag("game.continue").performClick()
        // The session exists as soon as the launcher starts it, so the check also waits for a
        // published frame.
        rule.waitUntil(5000) { activity.playingForTest?.let { frame(it) } != null }
        rule.onNodeWithTag("play.pause").performClick()
        rule.onNodeWithTag("pause.quit").performScrollTo().performClick()
        rule.waitUntil(5000) { activity.playingForTest == null }
        // Every fruit, Kumquat included, is then started with play and must show "<id> · … fps" on
        // screen.
        for (fruit in Fruit.entries) {
            val s = play(game(fruit))
            rule.onNode(hasText("${fruit.id} · ", substring = true) and hasText(" fps", substring = true)).assertExists()
            assertEquals(fruit, s.fruit)
            // The app plays every core's samples at its own rate, unconverted
            assertEquals(AudioOutput.SAMPLE_RATE, s.info.sampleRate)
            // Quitting before the next start gives each game its own session.
            rule.runOnUiThread { launcher.quit() }
        }
        // Cherry was played twice: once through the library and once in the loop.
        assertEquals(2, launcher.record(game(Fruit.CHERRY)).playCount)
    }

    @Test fun touchControlsPressHideShowAndFollowOpacityAndHaptics() {
        import("crabapple.nes" to blank)
        play(game(Fruit.CRABAPPLE))
        // A held A drives the red byte to 0xFF; once released it falls back to 0x40.
        hold("overlay.a") { await { cursor() and 0xFF == 0xFF } }
        await { cursor() and 0xFF == 0x40 }
        // Hidden controls leave the tree, and a tap on the game screen brings them back.
        rule.runOnUiThread { session.controlsHidden = true }
        rule.onNodeWithTag("overlay.a").assertDoesNotExist()
        rule.onNodeWithTag("play.screen").performClick()
        rule.onNodeWithTag("overlay.a").assertExists()
        rule.onNodeWithTag("play.pause").performClick()
        rule.onNodeWithTag("pause.controls").performClick()
        // One click on the haptics switch must leave it off, and SetProgress at 0.5 sets the
        // opacity; both reach prefs at once.
        rule.onNodeWithTag("controls.haptics").performClick()
        rule.onNodeWithTag("controls.opacity").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        assertFalse(launcher.prefs.controlHaptics)
        assertEquals(0.5f, launcher.prefs.controlOpacity, 0.01f)
    }

    @Test fun theControlsSheetReadsOnTheShelfAndNeverOutlivesTheMenu() {
        import("crabapple.nes" to blank)
        play(game(Fruit.CRABAPPLE))
        rule.onNodeWithTag("play.pause").performClick()
        rule.onNodeWithTag("pause.controls").performClick()
        // The haptics label on the controls sheet must read at a contrast ratio above 4.5.
        assertTrue(contrast(activity, rule.onNodeWithText("Haptics", useUnmergedTree = true)) > 4.5)
        // Back closes only the sheet, and the pause menu under it stays.
        back()
        rule.onNodeWithTag("controls.sheet").assertDoesNotExist()
        assertTrue(session.pauseShown)
        rule.onNodeWithTag("pause.controls").performClick()
        // The controller's menu button closes the menu under the sheet
        rule.runOnUiThread { session.pauseShown = false }
        // Reopening the menu must not bring the sheet back with it.
        rule.onNodeWithTag("play.pause").performClick()
        rule.onNodeWithTag("controls.sheet").assertDoesNotExist()
    }

    @Test fun controllerKeysAndSticksReachTheCoreConnectHidesDisconnectReleases() {
        import("fig.exe" to blank)
        play(game(Fruit.FIG))
        // The pad gets id 7; its arrival shows a notice and hides the touch controls.
        connectPad("Pad")
        rule.onNodeWithTag("toast.notice").assertExists()
        rule.onNodeWithText("Pad connected · touch controls hidden").assertExists()
        assertTrue(session.controlsHidden)
        // Y is the pad's north button: X on the core, which tints the cursor blue.
        key(KeyEvent.KEYCODE_BUTTON_Y, true)
        // Blue is cursor's high byte, full at 0xFF while X is held.
        await { cursor() shr 16 == 0xFF }
        // Disconnecting shows the touch controls again and releases the held button, so blue drops
        // back to 0x40.
        disconnectPad()
        assertFalse(session.controlsHidden)
        await { cursor() shr 16 == 0x40 }
        connectPad()
        rule.runOnUiThread {
            val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_X, 1f) }
            val props = MotionEvent.PointerProperties().apply { id = 0 }
            // Device id 7 matches the pad from connectPad, and AXIS_X at 1 pushes the stick fully
            // right.
            val move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f, 7, 0, 0, 0)
            activity.window.callback.dispatchGenericMotionEvent(move)
        }
        // The stick pushes the cursor off the first pixel.
        await { cursor() == 0 }
    }

    @Test fun pearStylusTouchesTheLowerScreenAndTheLandscapeArrangementIsKept() {
        import("pear.nds" to blank)
        play(game(Fruit.PEAR))
        // The GL view's renderer is driven by hand so the session learns the screen's size.
        drawScreen()
        // The renderer fits the two 256x384 screens once into the 400-wide view and says so.
        await { session.scale == 1 }
        // Half the width and three quarters of the height land on the lower screen of the portrait
        // stack.
        rule.onNodeWithTag("play.screen").performTouchInput { down(Offset(width / 2f, height * 0.75f)) }
        // dot looks for a pixel with full red and blue in the lower half of the 256x384 picture.
        await { dot() }
        rule.onNodeWithTag("play.screen").performTouchInput { up() }
        await { !dot() }
        rule.onNodeWithTag("play.pause").performClick()
        // The arrangement picked in the pause menu is kept for the game, as the next start shows.
        rule.onNodeWithText(ScreenArrangement.TOP_LARGE.title).performClick()
        rule.runOnUiThread { launcher.quit() }
        // The library shows between the games, so the next one gets a game view of its own.
        rule.waitForIdle()
        assertEquals(ScreenArrangement.TOP_LARGE, play(game(Fruit.PEAR)).landscapeScreens)
        // Turned with the controls hidden, the stylus follows the game to its new place.
        rule.runOnUiThread { session.controlsHidden = true }
        drawScreen()
        // With the controls hidden, a tap on the lower screen goes to the stylus.
        rule.onNodeWithTag("play.screen").performTouchInput { down(Offset(width / 2f, height * 0.75f)); up() }
        // Turning switches to 800x400 dp, which moves the lower screen and its touchPlacement.
        turn()
        drawScreen()
        val lower = session.screenMap.layout.touchPlacement!!.rect
        // Aims 4 pixels above the bottom edge of the lower screen's new rectangle.
        rule.onNodeWithTag("play.screen").performTouchInput { down(Offset(lower.x + lower.width / 2, lower.y + lower.height - 4)) }
        await { dot() }
        // None of the stylus touches brought back the hidden controls.
        assertTrue(session.controlsHidden)
    }

    @Test @Config(qualifiers = "w800dp-h400dp")
    fun aControlOverPearsTouchScreenDrivesOnlyItself() {
        import("pear.nds" to blank)
        play(game(Fruit.PEAR))
        // Fill stretches the picture under the overlay, so the A button lies over Pear's touch
        // area.
        rule.runOnUiThread { session.mode = ScaleMode.FILL }
        rule.waitForIdle()
        drawScreen()
        hold("overlay.a") {
            await { cursor() and 0xFF == 0xFF }
            // Gives a stray touch time to reach the picture; none must.
            Thread.sleep(100)
            assertFalse(dot())
        }
    }

    @Test fun pauseMenuSavesUndoesLoadsAndDeletesStates() {
        import("crabapple.nes" to blank)
        play(game(Fruit.CRABAPPLE))
        rule.onNodeWithTag("play.pause").performClick()
        rule.onNodeWithTag("pause.saveLine").performScrollTo().assertExists()
        // The save line reports the battery save as written.
        rule.onNodeWithText(".sav written").assertExists()
        rule.onNodeWithTag("pause.save").performClick()
        // The save finishes off the UI thread, and the toast shows when it is done.
        rule.waitUntil(5000) { session.savedToast != null }
        rule.onNodeWithText("State 1 saved").assertIsDisplayed()
        // first is slot 1's timestamp before it gets overwritten.
        val first = session.slotInfo(1)!!.savedAt
        // Move the cursor off the first pixel, then save over slot 1 and put the old state back.
        rule.runOnUiThread { session.pad = InputMask.RIGHT }
        // cursor reads 0 once the cursor has left the first pixel.
        await { cursor() == 0 }
        rule.runOnUiThread { session.pad = InputMask.NONE }
        Thread.sleep(20)
        rule.onNodeWithTag("play.pause").performClick()
        rule.onNodeWithTag("pause.save").performClick()
        // The second save must change slot 1's timestamp before Undo can put the old one back.
        rule.waitUntil(5000) { session.slotInfo(1)?.savedAt != first }
        rule.onNodeWithText("Undo").performClick()
        assertEquals(first, session.slotInfo(1)!!.savedAt)
        rule.onNodeWithTag("play.pause").performClick()
        rule.onNodeWithTag("pause.load").performClick()
        rule.onNodeWithTag("pause.slot.1").performClick()
        // Loading slot 1 restores the state saved with the cursor on the first pixel, so it reads
        // non-zero again.
        await { cursor() != 0 }
        rule.onNodeWithTag("play.pause").performClick()
        // A long press on a slot offers its delete button.
        rule.onNodeWithTag("pause.slot.1").performTouchInput { longClick() }
        rule.onNodeWithTag("pause.delete.1").performClick()
        assertNull(session.slotInfo(1))
    }

    @Test fun pauseMenuScreenModeAspectPaletteDiscAndConsoleSwitches() {
        import("olive.gb" to blank, "mulberry.sfc" to blank, "coconut.a26" to ByteArray(4096) { 0x5A })
        // A folder of two disc images, as Fig's folder import leaves it.
        File(activity.filesDir, "Fig/games/Two").apply { mkdirs(); File(this, "a.bin").writeBytes(blank); File(this, "b.bin").writeBytes(blank) }
        rule.runOnUiThread { launcher.rescan() }
        play(game(Fruit.OLIVE))
        // Byte 4000 is the red byte of pixel 1000, well away from the cursor.
        val grey = frame()!![4000]
        rule.onNodeWithTag("play.pause").performClick()
        rule.onNodeWithText("Fill").performScrollTo().performClick()
        rule.onNodeWithTag("pause.palette.pocket").performScrollTo().performClick()
        assertEquals(ScaleMode.FILL, session.mode)
        // The scale mode is stored per game under its relative path.
        assertEquals(ScaleMode.FILL, launcher.prefs.scaleMode(game(Fruit.OLIVE).relativePath))
        rule.onNodeWithTag("pause.resume").performScrollTo().performClick()
        await { frame()!![4000] != grey }
        rule.runOnUiThread { launcher.quit() }
        play(game(Fruit.MULBERRY))
        rule.onNodeWithTag("play.pause").performClick()
        rule.onNodeWithTag("pause.cartridge").performScrollTo().assertExists()
        rule.onNodeWithText("4:3 · TV").performScrollTo().performClick()
        // The TV aspect gives Mulberry a pixel aspect ratio of 8/7, about 1.143.
        assertEquals(8.0 / 7.0, session.par, 0.001)
        rule.runOnUiThread { launcher.quit() }
        play(game(Fruit.FIG))
        rule.onNodeWithTag("play.pause").performClick()
        rule.onNodeWithTag("pause.swapDisc").performScrollTo().performClick()
        rule.onNodeWithTag("pause.disc.1").performScrollTo().performClick()
        // The swap takes effect on the loop, so discIndex is awaited; the chosen disc is also
        // stored per game.
        await { session.discIndex == 1 }
        assertEquals(1, launcher.prefs.figDisc(game(Fruit.FIG).relativePath))
        rule.runOnUiThread { launcher.quit() }
        play(game(Fruit.COCONUT))
        val colour = frame()!![4000]
        rule.onNodeWithTag("play.pause").performClick()
        // The console's TV type switch must change the picture once the game resumes.
        rule.onNodeWithTag("pause.console.tvType").performScrollTo().performClick()
        rule.onNodeWithTag("pause.resume").performScrollTo().performClick()
        await { frame()!![4000] != colour }
    }

    @Test fun fastForwardRewindTurboAndRumble() {
        import("crabapple.nes" to blank, "fig.exe" to blank)
        play(game(Fruit.CRABAPPLE))
        rule.onNodeWithTag("play.pause").performClick()
        rule.onNodeWithTag("pause.fastForward").performClick()
        rule.onNodeWithTag("pause.resume").performClick()
        // Fast forward chosen in the pause menu is on in the loop once play resumes.
        assertTrue(session.loop.fastForward)
        // Rewinding needs half a second of recorded play first.
        await { session.loop.rewindSecondsKept > 0.5 }
        // Read before the press: a held rewind may empty the ring before the hold's first check.
        val kept = session.loop.rewindSecondsKept
        hold("play.rewind") { await { session.loop.rewindSecondsKept < kept } }
        // Letting go ends the rewind.
        assertFalse(session.rewinding)
        // Turbo A is on by default: a held A flickers.
        var red = false
        var dim = false
        // Turbo makes a held A alternate, so the check waits until it has seen both a full and a
        // lower red byte.
        hold("overlay.a") { await { (cursor() and 0xFF == 0xFF).let { red = red || it; dim = dim || !it }; red && dim } }
        rule.onNodeWithTag("overlay.turbo.a").performClick()
        // Switching off turbo for A clears the turbo mask.
        assertEquals(InputMask.NONE, session.turbo)
        // Held as the phone turns, the hold goes with the top bar's button.
        rule.onNodeWithTag("play.rewind").performTouchInput { down(center) }
        rule.waitForIdle()
        assertTrue(session.rewinding)
        turn()
        // The turn must end a held rewind in both the session and the loop, though no release has
        // come.
        assertFalse(session.rewinding || session.loop.rewinding)
        // The finger is lifted over the root, as the button it went down on was laid out anew.
        rule.onNodeWithTag("play.root").performTouchInput { up() }
        rule.runOnUiThread { launcher.quit() }
        play(game(Fruit.FIG))
        val vibrator = activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
        // Fig's held A starts the rumble, and the release cancels it.
        hold("overlay.a") { await { shadowOf(vibrator.defaultVibrator).isVibrating } }
        await { shadowOf(vibrator.defaultVibrator).isCancelled }
    }

    @Test fun aFrameQueueHeldOnRewindStepsBackAndNeverPlaysAhead() {
        // The loop runs here without any UI, with a frame queue two deep.
        Fruit.CRABAPPLE.makeCore(blank).use { core ->
            val loop = EmulationLoop(core, AudioRing(4800), queueDepth = 2)
            val ahead = AtomicInteger()
            // Counts each frame signal.
            loop.frameSignal = { ahead.incrementAndGet(); false }
            // Records rewind states with a limit of 1 shl 20, which is 1048576.
            loop.setRewindRecording(1 shl 20)
            loop.start()
            await { loop.rewindSecondsKept > 0.5 }
            val kept = loop.rewindSecondsKept
            loop.rewinding = true
            await { loop.rewindSecondsKept < kept }
            // played counts the signals up to a point after the rewind has stepped back at least
            // once.
            val played = ahead.get()
            await { loop.rewindSecondsKept == 0.0 }
            Thread.sleep(200)
            loop.stop()
            // From there on, while the ring drains and for 200 ms after it is empty, no further
            // frame may be signalled.
            assertEquals(played, ahead.get())
        }
    }

    @Test fun pausingStopsTheRumble() {
        import("fig.exe" to blank)
        play(game(Fruit.FIG))
        val vibrator = (activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        // Pressing A on Fig sets the rumble going.
        rule.runOnUiThread { session.pad = A }
        await { shadowOf(vibrator).isVibrating }
        rule.onNodeWithTag("play.pause").performClick()
        // Opening the pause menu must cancel it.
        await { shadowOf(vibrator).isCancelled }
    }

    @Test fun leavingPausesAndWritesTheSaveQuittingWritesItAndAddsPlayTime() {
        import("crabapple.nes" to blank)
        val game = game(Fruit.CRABAPPLE)
        play(game)
        hold("overlay.start") { Thread.sleep(50) }
        // STARTED takes the activity out of the foreground.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        assertTrue(session.pauseShown)
        assertTrue(session.loop.paused)
        assertTrue(game.saveFile.isFile)
        // Deleting the save proves that the quit writes it anew.
        game.saveFile.delete()
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithTag("pause.quit").performScrollTo().performClick()
        rule.waitUntil(5000) { activity.playingForTest == null }
        assertTrue(game.saveFile.isFile)
        assertTrue(launcher.record(game).playSeconds > 0)
        // Quitting stores play time and a cover for the game.
        assertNotNull(launcher.cover(game))
    }

    @Test fun leavingKeepsAnAutoStateThatAStartResumesFromAndQuittingDeletes() {
        import("crabapple.nes" to blank)
        val game = game(Fruit.CRABAPPLE)
        play(game)
        rule.runOnUiThread { session.pad = InputMask.RIGHT }
        // The cursor is moved off the first pixel before leaving, so the auto state differs from a
        // fresh start.
        await { cursor() == 0 }
        rule.runOnUiThread { session.pad = InputMask.NONE }
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        // The auto state is named by the game's hash from its record.
        val auto = StateStore(activity.filesDir, Fruit.CRABAPPLE, launcher.record(game).sha1!!).autoFile
        val kept = auto.readBytes()
        // The cursor where the game was left (the loop is paused, so this is the state's picture)
        val left = frame()
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.runOnUiThread { launcher.quit() }
        // Quitting deletes the auto state.
        assertFalse(auto.exists())
        // As if the system had ended the app while the game was suspended
        auto.writeBytes(kept)
        // With the file put back, the next start resumes from it, byte for byte in the picture.
        play(game)
        assertArrayEquals(left, frame())
    }

    @Test fun twoDiscFoldersWhoseCueSheetsReadAlikeAreTwoGames() {
        // Both folders get the same cue text, but their bins are filled with 1 and 2.
        for ((name, fill) in listOf("One" to 1, "Two" to 2)) File(activity.filesDir, "Fig/games/$name").apply {
            mkdirs()
            File(this, "disc.cue").writeText("FILE \"disc.bin\" BINARY\n  TRACK 01 MODE2/2352\n    INDEX 01 00:00:00\n")
            File(this, "disc.bin").writeBytes(ByteArray(65536) { fill.toByte() })
        }
        rule.runOnUiThread { launcher.rescan() }
        // Each game is played once so its record gains a hash.
        val hashes = launcher.games.map { play(it); rule.runOnUiThread { launcher.quit() }; launcher.record(it).sha1 }
        // The hashes must differ, so they cover more than the cue sheet's text.
        assertEquals(2, hashes.distinct().size)
    }

    @Test fun aPspGamesSavesAreBackedUpOnceTheCoreWritesTheStick() {
        File(activity.filesDir, "Kumquat/games/kumquat.elf").apply { parentFile!!.mkdirs(); writeBytes(blank) }
        rule.runOnUiThread { launcher.rescan() }
        play(game(Fruit.KUMQUAT))
        // Pressing A makes the core write its save data.
        rule.runOnUiThread { session.pad = A }
        // The backup copy appears under Kumquat/ms0-backup.
        await { File(activity.filesDir, "Kumquat/ms0-backup/PSP/SAVEDATA").list()?.isNotEmpty() == true }
    }

    @Test fun aStarfruitGamesPakGoesByItsProductIdThroughPlaySavesAndRemove() {
        import("Star.z64" to ByteArray(65536).also { it[0] = 0x80.toByte(); "NBFE".toByteArray().copyInto(it, 59) })
        // The ROM starts with 0x80 and holds "NBFE" from byte 59 on, the product id the pak goes
        // by.
        val game = game(Fruit.STARFRUIT)
        // The Controller Pak is chosen before play, so a pak file gets made.
        launcher.prefs.setN64Pak(game.relativePath, N64Pak.CONTROLLER)
        play(game)
        rule.runOnUiThread { launcher.quit() }
        val saves = launcher.saveGame(game)
        rule.onNodeWithTag("library.cover.Star").performClick()
        rule.onNodeWithTag("game.saves").performClick()
        // The saves screen names the pak file, which lives beside the game.
        rule.onNodeWithText("${saves.controllerPakFile.name}, beside the game").assertExists()
        back()
        rule.onNodeWithTag("game.remove").performClick()
        rule.onNodeWithTag("remove.alsoSaves").performClick()
        rule.onNodeWithTag("remove.confirm").performClick()
        // Removing with saves leaves the games folder empty, so the pak named by product id goes
        // too.
        assertEquals(emptyList<String>(), File(activity.filesDir, "Starfruit/games").list()!!.toList())
    }

    @Test fun theBatterySaveComesBackAtTheNextStartAndOnlyCrabappleRewinds() {
        import("olive.gb" to blank)
        val game = game(Fruit.OLIVE)
        play(game)
        // Pressing A gives the battery RAM something to save.
        hold("overlay.a") { Thread.sleep(50) }
        rule.runOnUiThread { launcher.quit() }
        val saved = game.saveFile.readBytes()
        var loaded: ByteArray? = null
        // performSync reads the SRAM on the loop; it must match what the quit wrote.
        play(game).loop.performSync { loaded = it.readSram() }
        assertTrue(saved.contentEquals(loaded))
        // Olive does not rewind: a held rewind leaves both flags off.
        rule.runOnUiThread { session.holdRewind(true) }
        assertFalse(session.rewinding || session.loop.rewinding)
    }

    @Test fun aCoreErrorShowsTheCoreStoppedAndQuits() {
        // An erased chip: every frame the stand-in runs panics.
        import("erased.gba" to ByteArray(4096) { -1 })
        // The launcher is called directly, as play would wait for a frame that never comes.
        rule.runOnUiThread { launcher.play(game(Fruit.STRAWBERRY)) }
        await { activity.playingForTest?.error != null }
        // The error is kept as a panic and shown as the core having stopped.
        assertEquals(CoreError.PANIC, session.error)
        rule.onNodeWithText("The core stopped", ignoreCase = true).assertExists()
        // Quit on the error screen ends the session.
        rule.onNodeWithText("Quit").performClick()
        rule.waitUntil(5000) { activity.playingForTest == null }
    }
}
