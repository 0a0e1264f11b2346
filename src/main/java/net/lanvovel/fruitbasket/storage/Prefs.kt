package net.lanvovel.fruitbasket.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import net.lanvovel.fruitbasket.core.DmgPalette
import net.lanvovel.fruitbasket.core.DurianMachine
import net.lanvovel.fruitbasket.core.DurianRegion
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.core.InputMask
import net.lanvovel.fruitbasket.core.N64Pak
import net.lanvovel.fruitbasket.core.PixelAspect
import net.lanvovel.fruitbasket.library.LibraryLayout
import net.lanvovel.fruitbasket.library.LibrarySort
import net.lanvovel.fruitbasket.render.ScaleMode
import net.lanvovel.fruitbasket.render.ScreenArrangement
import net.lanvovel.fruitbasket.theme.AppearancePreference

// SharedPreferences-backed settings. Global defaults, some overridable per game.
//
// Reactivity: Compose snapshot state can only observe its OWN mutations, not arbitrary
// SharedPreferences writes. So every write goes through [Prefs.write], which bumps [version]
// (a snapshot-state-backed int) afterwards. UI that should update when any pref changes
// reads [version] inside its composition.
class Prefs(private val sp: SharedPreferences) {
    // Opens the "settings" preferences file in private mode.
    constructor(context: Context) : this(
        context.getSharedPreferences("settings", Context.MODE_PRIVATE),
    )

    // Bumps on every [write]. Composables read this inside their composition so a change
    // made anywhere is picked up by every reader.
    var version by mutableIntStateOf(0)
        /**
         * Only write() changes this, so the counter moves exactly once per persisted edit.
         */
        private set

    private fun write(block: SharedPreferences.Editor.() -> Unit) {
        val editor = sp.edit()
        // All edits in one block go through a single editor, so a multi-key change such as
        // choosePalette lands together and bumps version once.
        editor.block()
        editor.apply()
        // The bump comes after apply() because apply() updates the in-memory map at once, so any
        // composition the bump triggers reads the new value. It bumps even when the block changed
        // nothing.
        version++
    }

    // ----- Scaling mode (global + per-game override) -----

    var defaultScaleMode: ScaleMode
        get() = ScaleMode.entries.firstOrNull { it.id == sp.getString(SCALE_MODE, null) }
            ?: ScaleMode.INTEGER
        set(v) = write { putString(SCALE_MODE, v.id) }

    // Per-game override; null = inherit the global mode.
    fun scaleModeOverride(relativePath: String): ScaleMode? =
        ScaleMode.entries.firstOrNull { it.id == sp.getString(scaleModeKey(relativePath), null) }

    // The mode actually used for a game: its override if set, otherwise the global mode.
    fun scaleMode(relativePath: String): ScaleMode =
        scaleModeOverride(relativePath) ?: defaultScaleMode

    fun setScaleModeOverride(relativePath: String, mode: ScaleMode?) = write {
        // Removing the key rather than storing a marker makes scaleModeOverride return null, so
        // scaleMode inherits the global. An unrecognised stored id also reads back as null.
        if (mode == null) remove(scaleModeKey(relativePath)) else putString(scaleModeKey(relativePath), mode.id)
    }

    // ----- Global toggles read fresh per need -----

    // Turbo defaults: A on, B off out of the box.
    var turboA: Boolean
        get() = sp.getBoolean(TURBO_A, true)
        set(v) = write { putBoolean(TURBO_A, v) }
    var turboB: Boolean
        get() = sp.getBoolean(TURBO_B, false)
        set(v) = write { putBoolean(TURBO_B, v) }
    /**
     * Reads both toggles fresh on each call: A on and B on give A + B, and both off give NONE.
     */
    fun turboDefaults(): InputMask {
        var mask = InputMask.NONE
        if (turboA) mask = mask + InputMask.A
        if (turboB) return mask + InputMask.B
        return mask
    }

    // ----- Palettes (global + per-game) -----

    // The game's own palette when it has one, otherwise the global default.
    fun palette(relativePath: String): DmgPalette =
        sp.getString(paletteKey(relativePath), null)?.let(DmgPalette::of) ?: everyGamePalette

    /**
     * palette() uses this as its fallback; when nothing valid is stored it is DmgPalette.DEFAULT.
     */
    var everyGamePalette: DmgPalette
        get() = sp.getString(DMG_PALETTE, null)?.let(DmgPalette::of) ?: DmgPalette.DEFAULT
        set(p) = write { putString(DMG_PALETTE, p.id) }

    // Write one palette to EXACTLY the slot a row reads back. Choosing for every game sets the
    // global and drops this game's override; otherwise only the game's override is written.
    fun choosePalette(palette: DmgPalette, relativePath: String, everyGame: Boolean) = write {
        if (everyGame) {
            putString(DMG_PALETTE, palette.id)
            // Dropping the game's key makes palette() fall back to the global just written.
            // Leaving it would keep that game showing its old override.
            remove(paletteKey(relativePath))
        } else {
            putString(paletteKey(relativePath), palette.id)
        }
    }

    // ----- Pixel aspect -----

    // SNES output pixel aspect. Global.
    var snesAspect: PixelAspect
        get() = PixelAspect.of(sp.getString(SNES_ASPECT, null)) ?: PixelAspect.DEFAULT
        set(v) = write { putString(SNES_ASPECT, v.id) }

    /**
     * Kept under its own key so each system's aspect is set independently of the SNES one.
     */
    var pceAspect: PixelAspect
        get() = PixelAspect.of(sp.getString(PCE_ASPECT, null)) ?: PixelAspect.DEFAULT
        set(v) = write { putString(PCE_ASPECT, v.id) }

    var smsAspect: PixelAspect
        get() = PixelAspect.of(sp.getString(SMS_ASPECT, null)) ?: PixelAspect.DEFAULT
        set(v) = write { putString(SMS_ASPECT, v.id) }

    // ----- Durian machine config -----

    fun durianMachine(relativePath: String): DurianMachine {
        // Stored "aes|region|freePlay" (first field "aes" or "mvs"); a partial or missing
        // value falls back to defaults.
        val parts = (sp.getString(durianMachineKey(relativePath), null) ?: "").split('|')
        // Any first field other than "aes" means MVS, and only "1" enables free play. A missing
        // value becomes "", which splits to [""], so aes and freePlay are false and the region
        // comes from DurianRegion.of("").
        return DurianMachine(aes = parts.getOrNull(0) == "aes", region = DurianRegion.of(parts.getOrNull(1).orEmpty()), freePlay = parts.getOrNull(2) == "1")
    }

    fun setDurianMachine(relativePath: String, m: DurianMachine) = write {
        // This must stay in the order and format the parser expects; AES with free play gives
        // "aes|<region id>|1". A region id containing '|' would shift the fields on read.
        putString(durianMachineKey(relativePath), "${if (m.aes) "aes" else "mvs"}|${m.region.id}|${if (m.freePlay) 1 else 0}")
    }

    // Per-game game id the user picked; null when none is stored.
    fun durianGameId(relativePath: String): String? = sp.getString(durianGameIdKey(relativePath), null)

    fun setDurianGameId(relativePath: String, id: String) = write {
        putString(durianGameIdKey(relativePath), id)
    }

    // ----- Kiwi: per-game 6-button pad toggle (default off) -----

    fun sixButton(relativePath: String): Boolean =
        sp.getBoolean(sixButtonKey(relativePath), false)
    fun setSixButton(relativePath: String, on: Boolean) = write {
        putBoolean(sixButtonKey(relativePath), on)
    }

    // ----- Starfruit: memory pak attached to the N64 controller port -----

    fun n64Pak(relativePath: String): N64Pak =
        N64Pak.of(sp.getString(n64PakKey(relativePath), null))
    fun setN64Pak(relativePath: String, pak: N64Pak) = write {
        putString(n64PakKey(relativePath), pak.key)
    }

    // ----- Pear: screen arrangement in landscape -----

    var landscapeScreens: ScreenArrangement
        get() = ScreenArrangement.landscape(sp.getString(PEAR_LANDSCAPE_SCREENS, null))
        set(v) = write { putString(PEAR_LANDSCAPE_SCREENS, v.id) }

    // ----- Fig: disc-picker preference for multi-disc games. -----

    /** Per-game preferred disc index; 0 by default. */
    fun figDisc(relativePath: String): Int =
        sp.getInt(figDiscKey(relativePath), 0)
    /**
     * The index is stored as given with no range check against the game's disc count.
     */
    fun setFigDisc(relativePath: String, disc: Int) = write {
        putInt(figDiscKey(relativePath), disc)
    }

    /** Per-game preferred disc id stored for the given disc index; null when none is stored. */
    fun figDiscId(relativePath: String, disc: Int): String? =
        sp.getString(figDiscIdKey(relativePath, disc), null)
    /** Persist the chosen disc id for the given disc index. */
    fun setFigDiscId(relativePath: String, disc: Int, id: String) = write {
        // The key holds the disc index before the path, so disc 2 of "x.cue" uses
        // "figDiscId.2.x.cue"; each disc keeps its own id.
        putString(figDiscIdKey(relativePath, disc), id)
    }

    // ----- Cheat codes (cross-emulator, one list per game). -----

    /** Saved codes, parsed (one per line, blanks dropped). */
    fun cheats(relativePath: String): List<String> =
        cheatsText(relativePath).lines().filter { it.isNotBlank() }

    /** The raw editor text (round-trips exactly, including blank lines). */
    fun cheatsText(relativePath: String): String =
        sp.getString(cheatsKey(relativePath), "") ?: ""

    /**
     * Stored verbatim; cheats() re-splits and drops blank lines on every read.
     */
    fun setCheatsText(relativePath: String, text: String) = write {
        putString(cheatsKey(relativePath), text)
    }

    // ----- Touch controls -----

    // Hide the touch pad while a hardware/gamepad controller is attached (and active).
    var hideControlsWithController: Boolean
        get() = sp.getBoolean(HIDE_CONTROLS_WITH_CONTROLLER, true)
        set(v) = write { putBoolean(HIDE_CONTROLS_WITH_CONTROLLER, v) }

    // Translucency of the on-screen pad; default 1 (opaque).
    var controlOpacity: Float
        get() = sp.getFloat(CONTROL_OPACITY, 1f)
        set(v) = write { putFloat(CONTROL_OPACITY, v) }

    // Per-button haptic tick on the touch controls. Default on.
    var controlHaptics: Boolean
        get() = sp.getBoolean(CONTROL_HAPTICS, true)
        set(v) = write { putBoolean(CONTROL_HAPTICS, v) }

    // ----- Video path -----

    // Frame queueing. Global, default on.
    var frameQueue: Boolean
        get() = sp.getBoolean(FRAME_QUEUE, true)
        set(v) = write { putBoolean(FRAME_QUEUE, v) }

    // ----- Appearance / Library UI state persistence -----

    var appearance: AppearancePreference
        get() = AppearancePreference.of(sp.getString("appearance", null))
        set(v) = write { putString("appearance", v.id) }
    /**
     * A missing or unknown id falls back to RECENT.
     */
    var sort: LibrarySort
        get() = LibrarySort.entries.firstOrNull { it.id == sp.getString(SORT, null) } ?: LibrarySort.RECENT
        set(v) = write { putString(SORT, v.id) }
    /**
     * A missing or unknown id falls back to COVERS.
     */
    var layout: LibraryLayout
        get() = LibraryLayout.entries.firstOrNull { it.id == sp.getString(LAYOUT, null) } ?: LibraryLayout.COVERS
        set(v) = write { putString(LAYOUT, v.id) }
    /**
     * A null filter is stored as an empty string rather than by removing the key. Any stored id no
     * Fruit matches reads back as null.
     */
    var filter: Fruit?
        get() = Fruit.entries.firstOrNull { it.id == sp.getString(FILTER, "") }
        set(v) = write { putString(FILTER, v?.id ?: "") }

    // Fruits the user has hidden. Stored as a comma-joined id list; empty by default, so
    // fruits not in the list stay visible.
    var hiddenFruits: Set<Fruit>
        get() = parseHidden(sp.getString(HIDDEN_FRUITS, "") ?: "")
        set(v) = write { putString(HIDDEN_FRUITS, serializeHidden(v)) }

    // ----- Updates -----

    // Whether to check for updates. Default on.
    var checkForUpdates: Boolean
        get() = sp.getBoolean(CHECK_FOR_UPDATES, true)
        set(v) = write { putBoolean(CHECK_FOR_UPDATES, v) }

    // Time of the most recent update check.
    var lastUpdateCheck: Long
        get() = sp.getLong(LAST_UPDATE_CHECK, 0L)
        set(v) = write { putLong(LAST_UPDATE_CHECK, v) }

    // The newest manifest `generated` value stored; null removes it.
    var newestManifestGenerated: String?
        get() = sp.getString(NEWEST_MANIFEST, null)
        set(v) = write {
            // Null removes the key so the getter returns null again rather than a stored value.
            if (v != null) putString(NEWEST_MANIFEST, v) else remove(NEWEST_MANIFEST)
        }

    // ----
    // Debug overrides for the update manifest URL and public key.
    // ----
    var debugUpdateUrl: String?
        get() = sp.getString(DEBUG_UPDATE_URL, null)
        set(v) = write { if (v != null) putString(DEBUG_UPDATE_URL, v) else remove(DEBUG_UPDATE_URL) }

    /**
     * Same as the URL: null removes the key rather than storing an empty value.
     */
    var debugUpdateKey: String?
        get() = sp.getString(DEBUG_UPDATE_KEY, null)
        set(v) = write { if (v != null) putString(DEBUG_UPDATE_KEY, v) else remove(DEBUG_UPDATE_KEY) }

    /**
     * These strings are the keys already on disk. Renaming one makes stored user settings
     * unreadable, and its getter returns the default.
     */
    companion object {
        const val SCALE_MODE = "defaultScaleMode"
        const val TURBO_A = "turboDefaultA"
        const val TURBO_B = "turboDefaultB"
        const val DMG_PALETTE = "dmgPalette"
        const val SNES_ASPECT = "snesPixelAspect"
        const val PCE_ASPECT = "pceAspect"
        const val SMS_ASPECT = "smsAspect"
        const val FRAME_QUEUE = "frameQueue"
        const val SORT = "librarySort"
        const val LAYOUT = "libraryLayout"
        const val FILTER = "libraryFilter"
        const val HIDDEN_FRUITS = "hiddenFruits"
        const val CHECK_FOR_UPDATES = "checkForUpdates"
        const val LAST_UPDATE_CHECK = "lastUpdateCheck"
        const val NEWEST_MANIFEST = "newestManifestGenerated"
        const val DEBUG_UPDATE_URL = "debugUpdateManifestUrl"
        const val DEBUG_UPDATE_KEY = "debugUpdatePublicKey"
        const val PEAR_LANDSCAPE_SCREENS = "pearLandscapeScreens"
        const val HIDE_CONTROLS_WITH_CONTROLLER = "hideControlsWithController"
        const val CONTROL_OPACITY = "controlOpacity"
        const val CONTROL_HAPTICS = "controlHaptics"

        /**
         * Per-game keys are a prefix plus the raw path, so "a/b.gb" gives "scaleMode.a/b.gb".
         * Changing either the prefix or the path form orphans existing overrides.
         */
        fun scaleModeKey(relativePath: String) = "scaleMode.$relativePath"
        fun paletteKey(relativePath: String) = "dmgPalette.$relativePath"
        fun durianMachineKey(relativePath: String) = "durianMachine.$relativePath"
        fun durianGameIdKey(relativePath: String) = "durianGameId.$relativePath"
        fun sixButtonKey(relativePath: String) = "kiwiSixButton.$relativePath"
        fun n64PakKey(relativePath: String) = "starfruitPak.$relativePath"
        fun figDiscKey(relativePath: String) = "figDisc.$relativePath"
        fun figDiscIdKey(relativePath: String, disc: Int) = "figDiscId.$disc.$relativePath"
        fun cheatsKey(relativePath: String) = "cheats.$relativePath"

        // Parsing/serialisation of the hidden-fruit id list; unknown ids are dropped and
        // the stored list is sorted.
        fun parseHidden(raw: String): Set<Fruit> =
            raw.split(',').mapNotNull { token -> Fruit.entries.firstOrNull { it.id == token } }.toSet()

        /**
         * Sorting gives the same set the same string whatever its iteration order. On parse,
         * unknown ids are dropped and duplicates collapse in toSet().
         */
        fun serializeHidden(fruits: Set<Fruit>): String =
            fruits.map { it.id }.sorted().joinToString(",")
    }
}
