/*
 * Tests GameStore's import, rescan, removal and save files over a temporary folder, with Kumquat's
 * disc probe plugged in. zipOf and pspIso build input bytes in memory: a zip of named entries, and
 * a small ISO 9660 image whose PARAM.SFO carries a disc id and title. The import test feeds one
 * batch of picked files and checks the imported and skipped names, notes, folder contents and game
 * list. The other tests write files into the games folders directly and call rescan.
 */
package net.lanvovel.fruitbasket.storage

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.core.KumquatCore
import net.lanvovel.fruitbasket.core.KumquatProbe
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A zip of the given entries, in order */
fun zipOf(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { b ->
    ZipOutputStream(b).use { z -> for ((n, d) in entries) { z.putNextEntry(ZipEntry(n)); z.write(d); z.closeEntry() } }
}.toByteArray()

/** A small ISO 9660 PSP disc: PSP_GAME/PARAM.SFO holding [id] and [title], and
 *  PSP_GAME/SYSDIR/EBOOT.BIN, which starts "~PSP" when [encrypted] */
fun pspIso(id: String, title: String, encrypted: Boolean): ByteArray {
    // 25 sectors of 2048 bytes: the volume descriptor at 16, directories at 20, 21 and 23,
    // PARAM.SFO at 22 and EBOOT.BIN at 24.
    val img = ByteBuffer.allocate(25 * 2048).order(ByteOrder.LITTLE_ENDIAN)
    fun bytes(at: Int, b: ByteArray) = b.forEachIndexed { i, x -> img.put(at + i, x) }
    // Writes one ISO 9660 directory record: length byte, extent sector and size as little-endian
    // ints at 2 and 10, flags at 25 with 2 for a directory, name length at 32 and name at 33; it
    // returns where the next record starts.
    fun record(at: Int, name: String, lba: Int, size: Int, dir: Boolean): Int {
        // 33 bytes plus the name, rounded up to even: "PSP_GAME" gives 42 and "PARAM.SFO;1" gives
        // 44.
        val len = (34 + name.length) and -2
        img.put(at, len.toByte()).putInt(at + 2, lba).putInt(at + 10, size)
        img.put(at + 25, if (dir) 2 else 0).put(at + 32, name.length.toByte())
        bytes(at + 33, name.toByteArray())
        return at + len
    }
    // Type 1 followed by "CD001" marks the primary volume descriptor.
    bytes(16 * 2048, "\u0001CD001".toByteArray())
    // Its root directory record sits at offset 156 and points at sector 20.
    record(16 * 2048 + 156, "", 20, 2048, true)
    record(20 * 2048, "PSP_GAME", 21, 2048, true)
    // The inner call returns the end of the PARAM.SFO record, so SYSDIR's record follows it in
    // PSP_GAME's directory.
    record(record(21 * 2048, "PARAM.SFO;1", 22, 212, false), "SYSDIR", 23, 2048, true)
    record(23 * 2048, "EBOOT.BIN;1", 24, 4, false)
    // Only EBOOT.BIN's first four bytes are written: "~PSP" when encrypted, else the ELF magic.
    bytes(24 * 2048, (if (encrypted) "~PSP" else "\u007fELF").toByteArray())
    val sfo = 22 * 2048
    bytes(sfo, "\u0000PSF".toByteArray())
    // Header after the magic: key table at 52, value table at 68, two entries.
    img.putInt(sfo + 8, 52).putInt(sfo + 12, 68).putInt(sfo + 16, 2)
    // Entry one has key offset 0 ("DISC_ID"), the id's length plus a terminator, and value offset
    // 0; entry two at 36 has key offset 8 ("TITLE") and value offset 16, so absolute 84.
    img.putShort(sfo + 20, 0).putInt(sfo + 24, id.length + 1).putInt(sfo + 32, 0)
    img.putShort(sfo + 36, 8).putInt(sfo + 40, title.length + 1).putInt(sfo + 48, 16)
    bytes(sfo + 52, "DISC_ID\u0000TITLE\u0000".toByteArray())
    bytes(sfo + 68, id.toByteArray())
    bytes(sfo + 84, title.toByteArray())
    return img.array()
}

@RunWith(RobolectricTestRunner::class)
class GameStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * With Kumquat's probe passed in, PSP images get their id and title read during import.
     */
    private fun store() = GameStore(tmp.root, KumquatCore.Companion::probe)
    /**
     * The name is the text after the last slash, and the opener gives a new stream over data on
     * each call.
     */
    private fun picked(path: String, data: ByteArray) =
        PickedFile(path.substringAfterLast('/'), path, data.size.toLong()) { data.inputStream() }
    private fun picked(path: String, text: String) = picked(path, text.toByteArray())
    /**
     * One FILE line and one MODE2 track for each bin named.
     */
    private fun cue(vararg bins: String) = bins.joinToString("") { "FILE \"$it\" BINARY\n  TRACK 01 MODE2/2352\n" }
    /**
     * Every file under folder as a sorted relative path.
     */
    private fun names(folder: File) = folder.walkTopDown().filter { it.isFile }.map { it.relativeTo(folder).path }.sorted().toList()

    @Test fun importSortsEachKindIntoItsFruit() {
        val store = store()
        val roms = listOf("a.gba", "a.nes", "a.gb", "a.sfc", "a.nds", "a.a26", "a.pce", "a.gg", "a.neo", "a.md", "a.z64", "a.exe")
        val result = store.importFiles(
            roms.map { picked(it, it) } + listOf(
                picked("game.gba", "1"), picked("game.gba", "2"),
                picked("pack.zip", zipOf("__MACOSX/._z.nes" to byteArrayOf(1), "read.txt" to byteArrayOf(2), "dir/z.nes" to "z".toByteArray())),
                picked("mslug.zip", zipOf("201-p1.p1" to byteArrayOf(1), "201-s1.s1" to byteArrayOf(2))),
                picked("neogeo.zip", zipOf("sp-s2.sp1" to byteArrayOf(1))),
                picked("Zipped Disc.zip", zipOf("Wrap/z.cue" to cue("z.bin").toByteArray(), "Wrap/z.bin" to byteArrayOf(3))),
                picked("b.cue", cue("b (Track 1).bin", "b (Track 2).bin")), picked("b (Track 1).bin", "t1"), picked("b (Track 2).bin", "t2"),
                picked("c.cue", cue("c.bin", "c2.bin")), picked("c.bin", "c"),
                picked("d.bin", "d"),
                picked("Folder/Disc 1/e.cue", cue("e.bin")), picked("Folder/Disc 1/e.bin", "e"),
                picked("notes.txt", "?"),
                picked("disc.iso", pspIso("ULES00001", "Space: Race/2", false)),
                picked("locked.cso", pspIso("ULUS00002", "Locked", true)),
                picked("psp.zip", zipOf("inner/x.iso" to pspIso("NPJH00003", "Zipped", false))),
                picked("plain.iso", ByteArray(4096)),
            )
        )
        // Twelve games beyond roms: the second game.gba renamed "game 2.gba", z.nes pulled out of
        // pack.zip, mslug.zip kept whole, disc folders named after their zip, cue or parent
        // folder, and PSP images named after their SFO title.
        val extra = listOf("game.gba", "game 2.gba", "z.nes", "mslug.zip", "Zipped Disc", "b", "d", "Folder",
            "Space Race 2.iso", "Locked.cso", "Zipped.iso", "plain")
        assertEquals((roms + extra).sorted(), result.imported.sorted())
        // A cue missing a bin is skipped with the reason, neogeo.zip is refused, and notes.txt is
        // skipped with no reason given.
        assertEquals(
            listOf("c.cue: missing c2.bin", "neogeo.zip: not needed, Durian has its own BIOS", "notes.txt"),
            result.skipped.sorted(),
        )
        val fig = store.gamesFolder(Fruit.FIG)
        // A loose cue and its track bins are gathered into a folder named after the cue.
        assertEquals(listOf("b (Track 1).bin", "b (Track 2).bin", "b.cue"), names(File(fig, "b")))
        // The zip's own Wrap folder is dropped, and the disc keeps the zip's name.
        assertEquals(listOf("z.bin", "z.cue"), names(File(fig, "Zipped Disc")))
        assertEquals(listOf("Disc 1/e.bin", "Disc 1/e.cue"), names(File(fig, "Folder")))
        // The duplicate keeps its own content under the new name.
        assertEquals("2", File(store.gamesFolder(Fruit.STRAWBERRY), "game 2.gba").readText())
        assertEquals("z", File(store.gamesFolder(Fruit.CRABAPPLE), "z.nes").readText())
        assertTrue(File(store.gamesFolder(Fruit.DURIAN), "mslug.zip").isFile)
        // c.bin, named by the skipped cue, is not imported on its own either.
        assertFalse(File(fig, "c").exists())
        // Every imported game is listed, each under the fruit its extension names
        assertEquals(listOf("Locked.cso: encrypted, can't be played"), result.notes)
        // "Space: Race/2" loses its colon and slash and becomes "Space Race 2"; the encrypted
        // image is still imported, with a note.
        assertEquals(listOf("Locked.cso", "Space Race 2.iso", "Zipped.iso"), store.gamesFolder(Fruit.KUMQUAT).list()!!.sorted())
        assertEquals(KumquatProbe("ULUS00002", "Locked", true), store.kumquatInfo(store.games.single { it.title == "Locked" }))
        // A zero-filled .iso with no PSP volume goes to Fig, in a folder of its own.
        assertEquals(listOf("plain.iso"), names(File(fig, "plain")))
        // 12 extension games plus 12 extra gives 24.
        assertEquals(roms.size + 12, store.games.size)
        assertEquals(Fruit.CHERRY, store.games.single { it.file.name == "a.gg" }.fruit)
    }

    @Test fun rescanListsEachFruitsGamesByTitleAndFindsColorGames() {
        val store = store()
        val olive = store.gamesFolder(Fruit.OLIVE)
        // Only byte 0x143 tells the three apart: 0x80 and 0xC0 both label GBC and zero labels GB,
        // whatever the extension.
        File(olive, "b.gb").writeBytes(ByteArray(0x150).also { it[0x143] = 0x80.toByte() })
        File(olive, "A.gb").writeBytes(ByteArray(0x150))
        File(olive, "c.gbc").writeBytes(ByteArray(0x150).also { it[0x143] = 0xC0.toByte() })
        // A .sav beside the ROMs is not a game.
        File(olive, "c.sav").writeText("save")
        // An empty folder is no Fig game; a folder holding an image is.
        File(store.gamesFolder(Fruit.FIG), "No Disc").mkdirs()
        File(store.gamesFolder(Fruit.FIG), "Disc/x.iso").apply { parentFile.mkdirs() }.writeText("iso")
        File(store.gamesFolder(Fruit.DURIAN), "set.zip").writeText("zip")
        store.rescan()
        // Within a fruit, titles sort without regard to case: A, b, c.
        assertEquals(listOf("A", "b", "c", "Disc", "set"), store.games.map { it.title })
        assertEquals(listOf(Fruit.OLIVE, Fruit.OLIVE, Fruit.OLIVE, Fruit.FIG, Fruit.DURIAN), store.games.map { it.fruit })
        assertEquals(listOf("GB", "GBC", "GBC"), store.games.take(3).map(store::systemLabel))
    }

    @Test fun removeDeletesTheGameAndOnlyWhenAskedItsSavesAndStates() {
        val store = store()
        val rom = File(store.gamesFolder(Fruit.MULBERRY), "m.sfc").apply { writeText("rom") }
        val disc = File(store.gamesFolder(Fruit.FIG), "D/d.iso").apply { parentFile.mkdirs(); writeText("iso") }
        store.rescan()
        // After rescan Fig's game comes before Mulberry's.
        val (fig, snes) = store.games
        for (g in store.games) { g.saveFile.writeText("s"); g.saveBackup.writeText("b") }
        val states = File(tmp.root, "States/x").apply { mkdirs() }
        // Without alsoSaves only the ROM goes; the save, its backup and the state folder stay.
        store.remove(snes, alsoSaves = false, listOf(states))
        assertFalse(rom.exists())
        assertTrue(snes.saveFile.isFile && snes.saveBackup.isFile && states.isDirectory)
        // Mulberry's battery save uses the .srm extension.
        assertEquals("m.srm", snes.saveFile.name)
        store.remove(fig, alsoSaves = true, listOf(states))
        // With alsoSaves the disc folder, save, backup and state folder are all deleted.
        assertFalse(disc.parentFile.exists() || fig.saveFile.exists() || fig.saveBackup.exists() || states.exists())
        assertEquals(emptyList<Game>(), store.games)
    }

    @Test fun batterySavesAndTheControllerPakLoadAndWrite() {
        val store = store()
        // 0x80 at byte 0, "NSME" from byte 59 and 0x12 at byte 16.
        val rom = ByteArray(4096).also { it[0] = 0x80.toByte(); "NSME".toByteArray().copyInto(it, 59); it[16] = 0x12 }
        File(store.gamesFolder(Fruit.STARFRUIT), "Mario (E).z64").writeBytes(rom)
        store.rescan()
        val game = store.starfruitSaveGame(store.games.single())
        // Named by the lower-case id plus eight hex digits from bytes 16 to 19: 12 00 00 00 gives
        // "nsme-12000000".
        assertEquals("nsme-12000000.sav", game.saveFile.name)
        // With no save written yet, loading gives null.
        assertNull(store.loadSave(game))
        store.writeSave(byteArrayOf(1, 2), game)
        store.writeSave(byteArrayOf(3), game)
        // The second write replaces the first whole: [3], not [3, 2].
        assertArrayEquals(byteArrayOf(3), store.loadSave(game))
        assertNull(store.loadControllerPak(game))
        store.writeControllerPak(ByteArray(32768) { 7 }, game)
        assertEquals("nsme-12000000.mpk", game.controllerPakFile.name)
        // A full 32768-byte pak loads back, down to its last byte.
        assertEquals(7.toByte(), store.loadControllerPak(game)!![32767])
        game.controllerPakFile.writeBytes(ByteArray(100))
        // A 100-byte pak loads as null.
        assertNull(store.loadControllerPak(game))
        // The new file replaced the old whole, and left no temp file behind
        assertEquals(listOf("Mario (E).z64", "nsme-12000000.mpk", "nsme-12000000.sav"), store.gamesFolder(Fruit.STARFRUIT).list()!!.sorted())
    }
}
