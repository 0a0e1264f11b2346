package net.lanvovel.fruitbasket

import android.os.Bundle
import android.net.Uri
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.core.InputMask
import net.lanvovel.fruitbasket.core.KumquatCore
import net.lanvovel.fruitbasket.emulation.PlaySession
import net.lanvovel.fruitbasket.emulation.RumbleOutput
import net.lanvovel.fruitbasket.launcher.GameLauncher
import net.lanvovel.fruitbasket.launcher.LauncherUi
import net.lanvovel.fruitbasket.launcher.RootScreen
import net.lanvovel.fruitbasket.library.LibraryIndex
import net.lanvovel.fruitbasket.play.ControllerInput
import net.lanvovel.fruitbasket.play.PlayScreen
import net.lanvovel.fruitbasket.storage.GameStore
import net.lanvovel.fruitbasket.storage.PickedFile
import net.lanvovel.fruitbasket.storage.Prefs
import net.lanvovel.fruitbasket.theme.FruitBasketTheme
import net.lanvovel.fruitbasket.theme.LocalNight
import net.lanvovel.fruitbasket.update.UpdateConfig
import net.lanvovel.fruitbasket.update.Updater

/**
 * Single activity. Compose shows the launcher while no game runs, and the
 * play screen once one does.
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate. The picker callbacks, the session getter and the key interceptor all
     * read it, so none of them may run before onCreate.
     */
    private lateinit var launcher: GameLauncher
    private lateinit var controller: ControllerInput
    private val ui = LauncherUi()

    /** The running play session, or null when the launcher owns the screen. */
    private val session: PlaySession? get() = launcher.playing

    @VisibleForTesting
    internal val launcherForTest: GameLauncher get() = launcher

    @VisibleForTesting
    internal val playingForTest: PlaySession? get() = launcher.playing

    // Storage Access Framework pickers: several documents, or a whole folder
    private val picker = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isNotEmpty()) launcher.import(uris.map { it.picked() })
    }

    /**
     * OpenDocumentTree hands back null when the user cancels, and then nothing is imported.
     */
    private val folderPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) launcher.import(uri.pickedTree())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val prefs = Prefs(this)
        val updater = Updater(this, prefs, UpdateConfig.forBuild(BuildConfig.DEBUG, prefs.debugUpdateUrl, prefs.debugUpdateKey), BuildConfig.VERSION_CODE.toLong()).apply {
            startActivity = { this@MainActivity.startActivity(it) }
        }
        launcher = GameLauncher(
            GameStore(filesDir, KumquatCore.Companion::probe),
            LibraryIndex(File(filesDir, "Library")),
            prefs,
            updater,
        )
        ui.requestImport = { picker.launch(arrayOf("*/*")) }
        // A null starting location leaves the choice of initial folder to the system picker.
        ui.requestFolderImport = { folderPicker.launch(null) }
        controller = ControllerInput(this).apply {
            onMask = { m -> session?.pad = m }
            onAxes = { a -> session?.axes = a }
            // The controller's menu button toggles the pause overlay
            onMenu = { session?.let { it.pauseShown = !it.pauseShown } }
            // Controller activity hides the touch controls when the preference asks for it
            onActivity = {
                session?.let { s ->
                    if (launcher.prefs.hideControlsWithController && !s.controlsHidden) {
                        // Writes only while the controls are visible, so repeated controller
                        // events don't reassign the same state.
                        s.controlsHidden = true
                    }
                }
            }
            // A null name means the controller disconnected; see applyController.
            onConnection = { name -> session?.let { s -> applyController(s, name) } }
            start()
        }
        // Must come after controller is built, because the wrapped callback calls into it.
        interceptPadEvents()

        // Update check on a fresh start only; the updater is told whether a game is running
        if (savedInstanceState == null) updater.checkOnLaunch(launcher.playing != null)

        setContent {
            val appearance = launcher.prefs.appearance
            // Read so that a version bump recomposes the theme
            launcher.prefs.version
            FruitBasketTheme(appearance) {
            val session = launcher.playing
            // System bar icons follow the theme's night mode
            val dark = LocalNight.current
            SideEffect {
                val bars = WindowCompat.getInsetsController(window, window.decorView)
                bars.isAppearanceLightStatusBars = !dark
                bars.isAppearanceLightNavigationBars = !dark
            }

            // Retune the controller mapping for the running session's core
            LaunchedEffect(session, session?.padAnalog) {
                // With no session every core flag is false. sticksAsDpad below stays true, because
                // its first clause holds when session is null.
                controller.ps1 = session?.fruit == Fruit.FIG
                controller.psp = session?.fruit == Fruit.KUMQUAT
                controller.n64 = session?.fruit == Fruit.STARFRUIT
                controller.publishAxes = session?.fruit in setOf(Fruit.FIG, Fruit.COCONUT, Fruit.KUMQUAT, Fruit.STARFRUIT)
                controller.service = session?.fruit == Fruit.DURIAN
                // Sticks drive the d-pad unless the pad is analog or the core reads the stick itself
                controller.sticksAsDpad =
                    (session == null || !session.padAnalog) &&
                    session?.fruit != Fruit.KUMQUAT &&
                    session?.fruit != Fruit.STARFRUIT
            }

            // Route the session's rumble to the phone vibrator while it runs
            DisposableEffect(session) {
                // Haptics are passed as a lambda, so RumbleOutput reads the preference each time
                // it calls it rather than a value fixed here.
                session?.rumbleOutput = RumbleOutput(this@MainActivity) { launcher.prefs.controlHaptics }
                // Clears the output of the session this effect started with. When the session
                // changes, the old one is cleared before the new one gets its output.
                onDispose { session?.rumbleOutput = null }
            }

            LaunchedEffect(session) {
                immersive(session != null)
                // Catch a controller that was connected before this session
                session?.let { s -> controller.connectedName?.let { applyController(s, it) } }
            }

            if (session != null) {
                // Back toggles the pause overlay
                BackHandler { session.pauseShown = !session.pauseShown }
                PlayScreen(
                    session,
                    quit = launcher::quit,
                    prefs = launcher.prefs,
                )
            } else RootScreen(launcher, ui)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // With no game running, returning to the app rescans the library for changes made
        // elsewhere.
        if (session != null) immersive(true) else launcher.rescan()
        launcher.updater?.resumed()
    }

    override fun onPause() {
        super.onPause()
        // Show the pause overlay and suspend the running game
        session?.let {
            // The overlay is raised before suspending, so on return the game stays paused until
            // the user resumes it.
            it.pauseShown = true
            it.paused = true
            it.suspend()
        }
    }

    override fun onDestroy() {
        // The controller is stopped first, so no input callback reaches a session that quit is
        // tearing down.
        controller.stop()
        launcher.quit()
        super.onDestroy()
    }

    /**
     * While a game runs, controller key and motion events go to
     * ControllerInput before the window dispatches them.
     */
    private fun interceptPadEvents() {
        val callback = window.callback
        // Delegates everything to the original callback and overrides only key and generic motion
        // dispatch.
        window.callback = object : Window.Callback by callback {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                // Short-circuits: with no session the controller never sees the event. Events it
                // doesn't consume still reach the window.
                if (session != null && controller.onKey(event)) return true
                return callback.dispatchKeyEvent(event)
            }

            override fun dispatchGenericMotionEvent(event: android.view.MotionEvent): Boolean {
                if (session != null && controller.onMotion(event)) return true
                return callback.dispatchGenericMotionEvent(event)
            }
        }
    }

    /** A controller connecting or disconnecting mid-session retunes the overlay. */
    private fun applyController(s: PlaySession, name: String?) {
        if (name != null) {
            // Hide the touch controls when the preference asks for it
            if (launcher.prefs.hideControlsWithController) {
                s.controlsHidden = true
                // The notice appears only when the controls are actually hidden.
                s.notice = "$name connected · touch controls hidden"
            }
        } else {
            // Controller gone: restore touch controls and release held buttons
            s.controlsHidden = false
            // Releases any buttons held at disconnect, so no input stays stuck down.
            s.pad = InputMask.NONE
        }
    }

    private fun immersive(on: Boolean) {
        val bars = WindowCompat.getInsetsController(window, window.decorView)
        if (on) {
            // Bars stay hidden and only come back briefly when the user swipes from an edge.
            bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            bars.hide(WindowInsetsCompat.Type.systemBars())
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            bars.show(WindowInsetsCompat.Type.systemBars())
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /** A picked document URI as an importable file streamed through the ContentResolver. */
    private fun Uri.picked(): PickedFile {
        val name = displayName(this) ?: "game"
        // The opener runs only when called, and each call opens a new stream. The !! throws if the
        // provider returns no stream.
        return PickedFile(name, size = size()) { contentResolver.openInputStream(this)!! }
    }

    /** The provider-reported byte count, or -1 when it doesn't say. */
    private fun Uri.size(): Long = contentResolver.query(
        this, arrayOf(android.provider.OpenableColumns.SIZE), null, null, null
    )?.use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else -1L } ?: -1L

    /**
     * A picked folder walked up to five levels deep into files with paths
     * relative to the folder's name.
     */
    private fun Uri.pickedTree(): List<PickedFile> {
        val out = mutableListOf<PickedFile>()

        fun walk(docId: String, prefix: String, depth: Int) {
            // Depths 0 to 4 are listed, so a file in Game/a/b/c/d/ is found, but the contents of a
            // folder under d are skipped.
            if (depth > 4) return
            val children = android.provider.DocumentsContract.buildChildDocumentsUriUsingTree(this, docId)
            contentResolver.query(
                children,
                arrayOf(
                    android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE,
                ),
                null, null, null,
            )?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getString(0)
                    // Rows with no display name are skipped, folders included.
                    val name = c.getString(1) ?: continue
                    if (c.getString(2) == android.provider.DocumentsContract.Document.MIME_TYPE_DIR) {
                        // The prefix grows one segment per level, e.g. "Game" then "Game/roms",
                        // giving the file path "Game/roms/x.bin".
                        walk(id, "$prefix/$name", depth + 1)
                    } else {
                        val uri = android.provider.DocumentsContract.buildDocumentUriUsingTree(this, id)
                        out += PickedFile(name, "$prefix/$name") {
                            contentResolver.openInputStream(uri)!!
                        }
                    }
                }
            }
        }

        val root = android.provider.DocumentsContract.getTreeDocumentId(this)
        val name = displayName(
            android.provider.DocumentsContract.buildDocumentUriUsingTree(this, root)
        ) ?: "Game"
        // Relative paths start with the picked folder's own name, or "Game" when it has none.
        walk(root, name, 0)
        return out
    }

    /**
     * Null when the query fails or returns no row.
     */
    private fun displayName(uri: Uri): String? = contentResolver.query(
        uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null
    )?.use { if (it.moveToFirst()) it.getString(0) else null }
}
