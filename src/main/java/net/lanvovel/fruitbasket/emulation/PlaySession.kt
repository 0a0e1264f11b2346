package net.lanvovel.fruitbasket.emulation

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.security.MessageDigest
import net.lanvovel.fruitbasket.core.CherryCore
import net.lanvovel.fruitbasket.core.CoconutCore
import net.lanvovel.fruitbasket.core.ConsoleSwitch
import net.lanvovel.fruitbasket.core.CoreError
import net.lanvovel.fruitbasket.core.CoreException
import net.lanvovel.fruitbasket.core.DmgPalette
import net.lanvovel.fruitbasket.core.DurianCore
import net.lanvovel.fruitbasket.core.FigCore
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.core.FruitCore
import net.lanvovel.fruitbasket.core.InputMask
import net.lanvovel.fruitbasket.core.KiwiCore
import net.lanvovel.fruitbasket.core.KiwiRegion
import net.lanvovel.fruitbasket.core.KumquatCore
import net.lanvovel.fruitbasket.core.MulberryCore
import net.lanvovel.fruitbasket.core.N64Pak
import net.lanvovel.fruitbasket.core.NesCore
import net.lanvovel.fruitbasket.core.OliveCore
import net.lanvovel.fruitbasket.core.PixelAspect
import net.lanvovel.fruitbasket.core.PlumHeader
import net.lanvovel.fruitbasket.core.StarfruitCore
import net.lanvovel.fruitbasket.layout.Pt
import net.lanvovel.fruitbasket.library.LibraryIndex
import net.lanvovel.fruitbasket.library.PlayClock
import net.lanvovel.fruitbasket.play.OverlayLayout
import net.lanvovel.fruitbasket.render.ScaleMode
import net.lanvovel.fruitbasket.render.ScreenArrangement
import net.lanvovel.fruitbasket.render.ScreenMap
import net.lanvovel.fruitbasket.render.Thumbnail
import net.lanvovel.fruitbasket.storage.Disc
import net.lanvovel.fruitbasket.storage.FigLayout
import net.lanvovel.fruitbasket.storage.Game
import net.lanvovel.fruitbasket.storage.GameStore
import net.lanvovel.fruitbasket.storage.Memstick
import net.lanvovel.fruitbasket.storage.Prefs
import net.lanvovel.fruitbasket.storage.SlotInfo
import net.lanvovel.fruitbasket.storage.StateStore

/**
 * One running game: boots [game]'s core with its settings, runs it on an [EmulationLoop] with
 * [AudioOutput], and holds everything the play screen and the pause menu read and change.
 *
 * Everything that touches the core goes through the loop ([EmulationLoop.perform]). Values the UI
 * reads are Compose state, set on the main thread only; loop-side results are posted back.
 * The constructor throws a [CoreException] (or an I/O error) when the game can't start.
 */
class PlaySession(
    val game: Game,
    private val store: GameStore,
    private val index: LibraryIndex,
    private val prefs: Prefs,
    slot: Int? = null,
) {
    private val main = Handler(Looper.getMainLooper())
    private val path = game.relativePath
    val fruit: Fruit = game.fruit
    val title: String = game.title

    /** The game whose file names the battery save and controller pak: Starfruit's carries its product id. */
    private val saveGame = if (fruit == Fruit.STARFRUIT) store.starfruitSaveGame(game) else game
    /** A multi-disc Fig game's discs; empty for everything else. */
    val discs: List<Disc> = if (fruit == Fruit.FIG && game.isFolder()) FigLayout.discs(game.file) else emptyList()

    /** The content hash keying states, covers and the library record. */
    private val sha1 = sha1(hashedFile())
    var discIndex by mutableStateOf(prefs.figDisc(path).coerceIn(0, maxOf(discs.size - 1, 0)))
        private set

    private val core: FruitCore = boot()
    val info = core.info
    val display = core.display
    val screens = core.screens
    val hasTouchScreen = screens.any { it.touch }
    val screenMap = ScreenMap()

    /** Kiwi's pad from the game's setting; Plum's from the cartridge header. */
    val sixButton: Boolean = when (fruit) {
        Fruit.KIWI -> prefs.sixButton(path)
        Fruit.PLUM -> PlumHeader.sixButton(game.file)
        else -> false
    }
    val isGameGear: Boolean = (core as? CherryCore)?.isGameGear ?: false
    val durianMachine = prefs.durianMachine(path)
    val cartridgeLine: String = (core as? MulberryCore)?.cartChip.orEmpty()
    val hasBatterySave: Boolean = core is FigCore || core.sramSize > 0
    /** Starfruit's last file written this session ("sav" or "mpk"), for the save line. */
    var lastWritten by mutableStateOf<String?>(null)
        private set

    private val audio = AudioOutput()
    val loop = EmulationLoop(core, audio.ring, if (prefs.frameQueue) fruit.queueDepth else 0)
    private val states = StateStore(store.root, fruit, sha1)
    private val clock = PlayClock()

    // ----- what the play screen shows -----

    var pauseShown by mutableStateOf(false)
    var controlsHidden by mutableStateOf(false)
    var notice by mutableStateOf<String?>(null)
    var error by mutableStateOf<CoreError?>(null)
        private set
    var savedToast by mutableStateOf<SavedToast?>(null)
        private set
    /** The integer scale the renderer chose (0 in Fill). */
    var scale by mutableStateOf(0)
        private set
    private var modeState by mutableStateOf(prefs.scaleMode(path))
    /** The screen mode; a choice in the pause menu is kept as the game's own. */
    var mode: ScaleMode
        get() = modeState
        set(v) { modeState = v; prefs.setScaleModeOverride(path, v) }
    var landscapeScreens by mutableStateOf(prefs.landscapeScreens)
        private set
    var fastForward by mutableStateOf(false)
        private set
    var rewinding by mutableStateOf(false)
        private set
    private var turboState by mutableStateOf(if (fruit == Fruit.CRABAPPLE) prefs.turboDefaults() else InputMask.NONE)
    val turbo: InputMask get() = turboState
    private var touchState by mutableStateOf(InputMask.NONE)
    val touchMask: InputMask get() = touchState
    /** Whether Fig's pad is in analog mode, as the core last reported. */
    var padAnalog by mutableStateOf(false)
        private set

    // ----- pause menu -----

    val paletteApplies: Boolean = (core as? OliveCore)?.isColor == false
    var palette by mutableStateOf(prefs.palette(path))
        private set
    val aspectApplies: Boolean = fruit == Fruit.MULBERRY || fruit == Fruit.KIWI || fruit == Fruit.CHERRY
    var aspect by mutableStateOf(
        when (fruit) {
            Fruit.KIWI -> prefs.pceAspect
            Fruit.CHERRY -> prefs.smsAspect
            else -> prefs.snesAspect
        },
    )
        private set
    /** The pixel aspect the renderer stretches by. */
    val par: Double get() = if (aspectApplies) aspect.par(display) else 1.0
    var consoleSwitches by mutableStateOf(emptySet<ConsoleSwitch>())
        private set
    var selectedSlot by mutableStateOf(1)
    private var slots by mutableStateOf(states.allInfo())

    // ----- input -----

    /** The controller's buttons. */
    var pad: InputMask = InputMask.NONE
        set(v) { field = v; pushInput() }
    /** The controller's raw axes (left x, y, right x, y). */
    var axes: ShortArray = ShortArray(4)
        set(v) { field = v; pushAxes() }
    private var stick: Pt? = null

    /** Where rumble goes; a new output takes the core's rumble at the next poll. */
    var rumbleOutput: RumbleOutput? = null
        set(v) { field?.set(false); field = v; rumbling = false }
    private var rumbling = false

    /** The game is paused: the loop, the audio and the play clock stop. */
    var paused: Boolean = false
        set(v) {
            field = v
            loop.paused = v
            if (v) {
                audio.pause(); clock.pause()
            } else if (error == null) {
                audio.resume(); clock.resume()
            }
        }

    private var ended = false
    /** The core's memory stick write count at the last backup (loop thread). */
    private var memstickWrites = 0L
    private val poll = object : Runnable {
        override fun run() {
            loop.perform(::pollCore)
            main.postDelayed(this, POLL_MS)
        }
    }

    init {
        try {
            store.loadSave(saveGame)?.let { save ->
                if (core is FigCore) core.cardWrite(0, save) else core.writeSram(save)
            }
            if (slot != null) core.loadState(states.read(slot)) else states.readAuto()?.let(core::loadState)
        } catch (e: Exception) {
            core.close()
            throw e
        }
        if (fruit == Fruit.CRABAPPLE) loop.setRewindRecording(REWIND_BUDGET)
        loop.setTurbo(turbo)
        loop.onError = { e -> main.post { fail(e) } }
        index.markStarted(game, sha1)
        audio.start()
        loop.start()
        clock.resume()
        main.postDelayed(poll, POLL_MS)
    }

    // ----- boot -----

    /** The file whose bytes identify the game: the game itself, or a disc folder's first data file
     *  (the first file its first disc's cue names, or its image). */
    private fun hashedFile(): File =
        discs.firstOrNull()?.files?.firstOrNull { !it.extension.equals("cue", true) } ?: game.file

    /** Starts the core the way its class offers, with the game's settings applied. */
    private fun boot(): FruitCore {
        val file = game.file
        val core = when (fruit) {
            Fruit.FIG -> if (discs.isEmpty()) FigCore(file.readBytes()) else FigCore.boot(discs[discIndex].files)
            Fruit.KUMQUAT -> KumquatCore.boot(file)
            Fruit.DURIAN -> if (file.extension.equals("zip", true)) DurianCore.boot(durianFiles(file)) else DurianCore(file.readBytes())
            Fruit.CHERRY -> CherryCore(file.readBytes(), file.name)
            Fruit.KIWI -> KiwiCore(file.readBytes(), KiwiRegion.isUs(file.name), prefs.sixButton(path))
            else -> fruit.makeCore(file.readBytes())
        }
        try {
            when (core) {
                // A DualShock: the overlay's Analog key, the sticks and the rumble need one.
                is FigCore -> core.setPad(0, FigCore.PAD_DUALSHOCK)
                is DurianCore -> core.setMachine(prefs.durianMachine(path))
                is KumquatCore -> core.setMemstick(store.memstickFolder)
                is OliveCore -> if (!core.isColor) core.setPalette(prefs.palette(path))
                is NesCore -> prefs.cheats(path).takeIf { it.isNotEmpty() }?.let(core::setCheats)
                is StarfruitCore -> {
                    val pak = prefs.n64Pak(path)
                    core.setPak(0, pak)
                    if (pak == N64Pak.CONTROLLER) store.loadControllerPak(saveGame)?.let { core.cardWrite(0, it) }
                }
                else -> {}
            }
        } catch (e: Exception) {
            core.close()
            throw e
        }
        return core
    }

    /** A Durian set's zip and, when present beside it, its parent set's. */
    private fun durianFiles(file: File): List<File> =
        listOfNotNull(file, DurianCore.parentZip(file)?.takeIf { it.isFile })

    // ----- the loop's side -----

    /** On the loop: write a dirty save, read rumble and the analog mode, and post what changed. */
    private fun pollCore(core: FruitCore) {
        val wrote = writeDirty(core)
        val rumble = when (core) {
            is FigCore -> core.rumble(0).let { it.first != 0 || it.second != 0 }
            is StarfruitCore -> core.rumble(0)
            else -> false
        }
        val analog = (core as? FigCore)?.padAnalog(0) ?: false
        main.post {
            if (wrote != null) lastWritten = wrote
            padAnalog = analog
            // A paused game runs no frame, so the core's last rumble stays off until play resumes.
            val on = rumble && !paused
            if (on != rumbling) {
                rumbling = on
                rumbleOutput?.set(on)
            }
        }
    }

    /** On the loop: write the battery save and controller pak when the core reports them dirty,
     *  and back up the memory stick's saves once the core has written to it. */
    private fun writeDirty(core: FruitCore, always: Boolean = false): String? {
        var wrote: String? = null
        val dirty = if (core is FigCore) core.cardDirty(0) else core.sramDirty
        if (hasBatterySave && (dirty || always)) {
            val data = if (core is FigCore) core.cardRead(0) else core.readSram()
            if (data != null) {
                store.writeSave(data, saveGame)
                wrote = fruit.saveExtension
            }
        }
        if (core is StarfruitCore && prefs.n64Pak(path) == N64Pak.CONTROLLER && (core.cardDirty(0) || always)) {
            store.writeControllerPak(core.cardRead(0), saveGame)
            wrote = "mpk"
        }
        if (core is KumquatCore && (core.memstickWrites != memstickWrites || always)) {
            memstickWrites = core.memstickWrites
            Memstick(store.memstickFolder).backUpChangedSaves()
        }
        return wrote
    }

    private fun fail(e: CoreError) {
        error = e
        audio.pause()
        clock.pause()
    }

    // ----- input -----

    private fun pushInput() = loop.setInput(pad + touchMask)

    /** Sticks go to the cores that read them: the touch stick wins over the controller's. */
    private fun pushAxes() {
        val s = stick
        val a = if (s != null) shortArrayOf(OverlayLayout.axisValue(s.x), OverlayLayout.axisValue(s.y), 0, 0) else axes
        loop.perform { core ->
            when (core) {
                is FigCore -> core.setAxes(0, a)
                is CoconutCore -> core.setAxes(0, a)
                is KumquatCore -> core.setAxes(0, a)
                is StarfruitCore -> core.setAxes(0, a)
                else -> {}
            }
        }
    }

    fun setTouchMask(mask: InputMask) {
        touchState = mask
        pushInput()
    }

    /** The touch stick's unit offset, or null when released. */
    fun setStick(pt: Pt?) {
        stick = pt
        pushAxes()
    }

    /** A touch-screen pixel, or null when the stylus lifts. */
    fun setStylus(point: Pair<Int, Int>?) = loop.perform { it.setTouch(point) }

    /** Let go of everything held: touch buttons, the stick, the controller's buttons and rewind. */
    fun releaseAll() {
        touchState = InputMask.NONE
        pad = InputMask.NONE
        if (stick != null) setStick(null)
        holdRewind(false)
    }

    fun toggleTurbo(bit: InputMask) {
        turboState = if (bit in turboState) turboState - bit else turboState + bit
        loop.setTurbo(turboState)
    }

    fun toggleFastForward() {
        fastForward = !fastForward
        loop.fastForward = fastForward
    }

    /** Rewind while held; only Crabapple records a ring to step back through. */
    fun holdRewind(hold: Boolean) {
        if (fruit != Fruit.CRABAPPLE) return
        rewinding = hold
        loop.rewinding = hold
    }

    /** The renderer's integer scale, reported on the GL thread. */
    fun onScale(scale: Int) {
        main.post { this.scale = scale }
    }

    // ----- pause menu -----

    fun choosePalette(p: DmgPalette, everyGame: Boolean) {
        prefs.choosePalette(p, path, everyGame)
        palette = p
        loop.perform { (it as? OliveCore)?.setPalette(p) }
    }

    fun chooseAspect(a: PixelAspect) {
        aspect = a
        when (fruit) {
            Fruit.KIWI -> prefs.pceAspect = a
            Fruit.CHERRY -> prefs.smsAspect = a
            else -> prefs.snesAspect = a
        }
    }

    fun chooseLandscapeScreens(a: ScreenArrangement) {
        landscapeScreens = a
        prefs.landscapeScreens = a
    }

    /** Press a console switch; the menu shows it flipped. */
    fun flipSwitch(sw: ConsoleSwitch) {
        consoleSwitches = if (sw in consoleSwitches) consoleSwitches - sw else consoleSwitches + sw
        val held = pad + touchMask
        loop.perform { (it as? CoconutCore)?.pressSwitch(sw, held) }
    }

    /** Put disc [index] in, remember it for next time, then run [then]. */
    fun switchDisc(index: Int, then: () -> Unit) {
        val files = discs[index].files
        loop.perform { core ->
            try {
                (core as FigCore).setDisc(files)
                main.post { discIndex = index }
            } catch (e: CoreException) {
                main.post { notice = "Couldn't change the disc" }
            }
        }
        prefs.setFigDisc(path, index)
        then()
    }

    fun slotInfo(slot: Int): SlotInfo? = slots.getOrNull(slot - 1)

    /**
     * Save a state to [slot] with a thumbnail of the current picture. The slot's old state is kept
     * until the toast goes ([dismissSavedToast]) or is put back ([undoLastSave]).
     */
    fun saveState(slot: Int) {
        savedToast?.let { states.commit(it.slot) }
        loop.perform { core ->
            try {
                val state = core.saveState()
                val (w, h) = core.frameSize
                val bitmap = Thumbnail.bitmap(core.framebuffer(), w, h, display.logicalSize(w, h))
                val png = bitmap?.let(Thumbnail::png)
                val replaced = states.write(state, png, slot)
                val toast = SavedToast(slot, bitmap, System.currentTimeMillis(), replaced?.savedAt)
                main.post {
                    slots = states.allInfo()
                    savedToast = toast
                }
            } catch (e: Exception) {
                main.post { notice = "Couldn't save the state" }
            }
        }
    }

    fun dismissSavedToast() {
        savedToast?.let { states.commit(it.slot) }
        savedToast = null
    }

    /** Put back what the last save replaced. */
    fun undoLastSave() {
        val toast = savedToast ?: return
        states.undo(toast.slot)
        savedToast = null
        slots = states.allInfo()
    }

    fun loadState(slot: Int) {
        loop.perform { core ->
            try {
                core.loadState(states.read(slot))
                loop.clearRewindOnLoopThread()
                loop.republish()
            } catch (e: Exception) {
                main.post { notice = "Couldn't load state $slot" }
            }
        }
    }

    fun deleteSlot(slot: Int) {
        if (savedToast?.slot == slot) savedToast = null
        states.delete(slot)
        slots = states.allInfo()
    }

    // ----- leaving -----

    /** The app went to the background: write the battery save and the auto state now. */
    fun suspend() {
        loop.performSync {
            writeDirty(it, always = true)?.let { w -> main.post { lastWritten = w } }
            states.writeAuto(it.saveState())
        }
    }

    /** End the session: write the saves, a cover, the play time; stop everything and free the core. */
    fun quit() {
        if (ended) return
        ended = true
        main.removeCallbacks(poll)
        rumbleOutput = null
        dismissSavedToast()
        // The first session of a game leaves its last picture as the library's cover.
        var cover: ByteArray? = null
        val needsCover = !index.hasCover(sha1)
        loop.performSync { core ->
            if (error == null) writeDirty(core, always = true)
            if (needsCover) {
                val (w, h) = core.frameSize
                cover = Thumbnail.bitmap(core.framebuffer(), w, h, display.logicalSize(w, h))?.let(Thumbnail::png)
            }
        }
        cover?.let { index.saveCover(it, sha1) }
        states.deleteAuto()
        loop.stop()
        audio.stop()
        core.close()
        clock.pause()
        index.addPlayTime(clock.elapsedMs() / 1000.0, game)
    }

    private companion object {
        const val POLL_MS = 250L
        /** Crabapple's rewind history, in bytes of states. */
        const val REWIND_BUDGET = 32 shl 20

        fun sha1(file: File): String {
            val digest = MessageDigest.getInstance("SHA-1")
            file.inputStream().use { input ->
                val buf = ByteArray(1 shl 16)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    digest.update(buf, 0, n)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
