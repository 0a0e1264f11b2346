/*
 * Lists each supported system as an enum entry and maps it to its display text, save-file
 * extension, native binding and core class. A lookup goes from a file extension through
 * forExtension to an entry, then through makeCore to a new FruitCore, whose native handle the
 * caller must close. Every when block except consoles names all entries without an else, so a new
 * entry will not compile until each of those blocks covers it.
 */
package net.lanvovel.fruitbasket.core

/** One system the app can run: its id, display names, ROM extensions and
 *  the native library that implements it. */
enum class Fruit(
    val id: String,
    val title: String,
    val system: String,
    val number: Int,
    val romExtensions: List<String>,
) {
    STRAWBERRY("strawberry", "Strawberry", "GBA", 2, listOf("gba")),
    CRABAPPLE("crabapple", "Crabapple", "NES", 7, listOf("nes")),
    OLIVE("olive", "Olive", "GB", 9, listOf("gb", "gbc")),
    MULBERRY("mulberry", "Mulberry", "SNES", 8, listOf("sfc", "smc")),
    PEAR("pear", "Pear", "DS", 10, listOf("nds")),
    FIG("fig", "Fig", "PS1", 4, listOf("cue", "iso", "bin", "exe")),
    COCONUT("coconut", "Coconut", "2600", 22, listOf("a26")),
    KIWI("kiwi", "Kiwi", "PCE", 18, listOf("pce")),
    CHERRY("cherry", "Cherry", "SMS", 17, listOf("sms", "gg")),
    DURIAN("durian", "Durian", "Neo Geo", 21, listOf("neo")),
    PLUM("plum", "Plum", "Genesis", 11, listOf("md", "gen", "smd")),
    KUMQUAT("kumquat", "Kumquat", "PSP", 14, listOf("iso", "cso", "chd", "pbp", "elf")),
    STARFRUIT("starfruit", "Starfruit", "N64", 5, listOf("z64", "n64", "v64"));

    /**
     * Only entries with more than one console name differ here; the rest show system unchanged.
     */
    val consoles: String get() = when (this) {
        OLIVE -> "GB · GBC"
        KIWI -> "PCE · TG16"
        CHERRY -> "SMS · GG"
        PLUM -> "Genesis · Mega Drive"
        else -> system
    }

    val saveExtension: String get() = when (this) {
        STRAWBERRY, CRABAPPLE, OLIVE, KIWI, CHERRY, DURIAN, PLUM,
        COCONUT, PEAR, KUMQUAT, STARFRUIT -> "sav"
        MULBERRY -> "srm"
        FIG -> "mcd"
    }

    /**
     * This is a getter, so each read calls into the native build again rather than caching the
     * string.
     */
    val coreVersion: String get() = when (this) {
        STRAWBERRY -> NativeBuild.gbaVersion()
        CRABAPPLE -> NativeBuild.nesVersion()
        OLIVE -> NativeBuild.gbVersion()
        MULBERRY -> NativeBuild.snesVersion()
        PEAR -> NativeBuild.pearVersion()
        FIG -> NativeBuild.figVersion()
        COCONUT -> NativeBuild.coconutVersion()
        KIWI -> NativeBuild.kiwiVersion()
        CHERRY -> NativeBuild.cherryVersion()
        DURIAN -> NativeBuild.durianVersion()
        PLUM -> NativeBuild.plumVersion()
        KUMQUAT -> NativeBuild.kumquatVersion()
        STARFRUIT -> NativeBuild.starfruitVersion()
    }

    /**
     * Returns the shared binding object, and its first use runs that object's init, which for the
     * bindings shown loads the native library.
     */
    internal val native: NativeCore get() = when (this) {
        STRAWBERRY -> GbaNative
        CRABAPPLE -> NesNative
        OLIVE -> GbNative
        MULBERRY -> SnesNative
        PEAR -> PearNative
        FIG -> FigNative
        COCONUT -> CoconutNative
        KIWI -> KiwiNative
        CHERRY -> CherryNative
        DURIAN -> DurianNative
        PLUM -> PlumNative
        KUMQUAT -> KumquatNative
        STARFRUIT -> StarfruitNative
    }

    /** A new core for [rom]. */
    fun makeCore(rom: ByteArray): FruitCore = when (this) {
        STRAWBERRY -> GbaCore(rom)
        CRABAPPLE -> NesCore(rom)
        OLIVE -> OliveCore(rom)
        MULBERRY -> MulberryCore(rom)
        PEAR -> PearCore(rom)
        FIG -> FigCore(rom)
        COCONUT -> CoconutCore(rom)
        KIWI -> KiwiCore(rom)
        CHERRY -> CherryCore(rom)
        DURIAN -> DurianCore(rom)
        PLUM -> PlumCore(rom)
        KUMQUAT -> KumquatCore(rom)
        STARFRUIT -> StarfruitCore(rom)
    }

    /** Number of frames to queue ahead; only PSP and N64 use a queue. */
    val queueDepth: Int
        get() = if (this == KUMQUAT || this == STARFRUIT) 2 else 0

    companion object {
        fun forExtension(ext: String): Fruit? = entries.firstOrNull {
            // Matching ignores case and the first match wins in declaration order: "ISO"
            // lowercases to "iso", which FIG lists before KUMQUAT, so the result is FIG; an
            // extension that matches nothing gives null.
            ext.lowercase() in it.romExtensions
        }
    }
}
