/*
 * Builds small disc images, archives and save metadata byte by byte in the cache folder, then
 * boots the Fig, Durian and Kumquat cores from those files. iso lays out an ISO 9660 volume,
 * optionally in raw 2352-byte sectors for a cue sheet. sfo writes a PARAM.SFO, cso deflates an
 * image block by block, and zip stores entries whose content is their own name. The tests check
 * what each core reads from its input and what it refuses. For Fig and Kumquat they also check
 * that a frame with a button held leaves save data behind.
 */
package net.lanvovel.fruitbasket.core

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The boot helpers that open files (Fig discs, Durian sets, Kumquat images) through detached fds. */
@RunWith(RobolectricTestRunner::class)
class BootTest {
    /**
     * All three tests write into the same cache folder, so a file name reused in a later test
     * overwrites the earlier file.
     */
    private val dir = RuntimeEnvironment.getApplication().cacheDir

    private fun file(name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }

    /** An ISO 9660 image of [files] by path, in 2048-byte sectors or raw 2352-byte ones. */
    private fun iso(files: Map<String, ByteArray>, raw: Boolean = false): ByteArray {
        // Every parent path of a file becomes a directory. For PSP_GAME/SYSDIR/EBOOT.BIN this adds
        // PSP_GAME/SYSDIR and PSP_GAME, and the sorted set keeps the root "" first.
        val dirs = sortedSetOf("")
        files.keys.forEach { var p = it; while ('/' in p) { p = p.substringBeforeLast('/'); dirs += p } }
        val lba = HashMap<String, Int>()
        // Each directory takes one sector from 18 on, after the descriptor written at sector 16.
        // Each file then takes its size rounded up to whole sectors. In the Kumquat image the
        // three directories get sectors 18 to 20, the 90-byte PARAM.SFO gets 21, and the 6004-byte
        // EBOOT.BIN gets 22 to 24, so next ends at 25.
        var next = 18
        dirs.forEach { lba[it] = next++ }
        files.forEach { (p, b) -> lba[p] = next; next += (b.size + 2047) / 2048 }
        val img = ByteArray(next * 2048)
        // Writes one directory record at byte offset at and returns its length, so callers can
        // place the next record straight after it.
        fun entry(at: Int, path: String): Int {
            val isDir = path in dirs
            val name = (path.substringAfterLast('/') + if (isDir) "" else ";1").toByteArray()
            // The record length is padded to an even number: "MAIN.EXE;1" has 10 bytes, so 33 + 10
            // + 1 = 44.
            val len = 33 + name.size + (name.size + 1) % 2
            // The ISO 9660 record fields are the length at byte 0, the extent sector at 2 and the
            // data length at 10. Each directory is a single 2048-byte sector.
            img[at] = len.toByte(); le(img, at + 2, lba[path]!!); le(img, at + 10, if (isDir) 2048 else files[path]!!.size)
            img[at + 25] = if (isDir) 2 else 0; img[at + 32] = name.size.toByte(); name.copyInto(img, at + 33)
            return len
        }
        // The primary volume descriptor's type byte and "CD001" go at sector 16, and the root's
        // record goes at byte 156 of that sector.
        img[16 * 2048] = 1; "CD001".toByteArray().copyInto(img, 16 * 2048 + 1)
        entry(16 * 2048 + 156, "")
        // Each directory's sector lists its direct children back to back. A path belongs to d when
        // its part before the last '/' equals d, with "" for top-level names.
        for (d in dirs) {
            var at = lba[d]!! * 2048
            (dirs - "" + files.keys).filter { it != d && it.substringBeforeLast('/', "") == d }.forEach { at += entry(at, it) }
        }
        // File bytes go to their first sector; the rest of each sector, and every unused byte,
        // stays zero.
        files.forEach { (p, b) -> b.copyInto(img, lba[p]!! * 2048) }
        if (!raw) return img
        // In raw mode each 2048-byte sector is copied to byte 24 of a 2352-byte one, with the
        // bytes around it left zero. The 25-sector image becomes 58800 bytes.
        return ByteArray(next * 2352).also { out -> for (s in 0 until next) img.copyInto(out, s * 2352 + 24, s * 2048, s * 2048 + 2048) }
    }

    /** A PARAM.SFO holding [entries] as UTF-8 strings. */
    private fun sfo(vararg entries: Pair<String, String>): ByteArray {
        // The 16-byte index entries, the NUL-terminated keys and the values are built in separate
        // buffers. Each index entry records where its key and its value start in their own tables.
        val keys = ByteArrayOutputStream(); val data = ByteArrayOutputStream(); val index = ByteArrayOutputStream()
        // Writes the low n bytes of v, least significant first. write keeps only the low 8 bits of
        // each shifted value.
        fun le(out: ByteArrayOutputStream, v: Int, n: Int) { for (i in 0 until n) out.write(v shr 8 * i) }
        for ((k, v) in entries) {
            // Both the length and the maximum length count the trailing 0: "ULUS10041" gives 10.
            val b = v.toByteArray() + 0
            le(index, keys.size(), 2); le(index, 0x0204, 2); le(index, b.size, 4); le(index, b.size, 4); le(index, data.size(), 4)
            keys.write(k.toByteArray() + 0); data.write(b)
        }
        val head = ByteArrayOutputStream().apply { write(byteArrayOf(0, 'P'.code.toByte(), 'S'.code.toByte(), 'F'.code.toByte(), 1, 1, 0, 0)) }
        // The header is 8 bytes plus three 4-byte fields, 20 in all. The key table therefore
        // starts at 20 plus the index size, and the data starts after the keys: 52 and 66 for two
        // entries.
        le(head, 20 + index.size(), 4); le(head, 20 + index.size() + keys.size(), 4); le(head, entries.size, 4)
        return head.toByteArray() + index.toByteArray() + keys.toByteArray() + data.toByteArray()
    }

    /**
     * Writes v as four little-endian bytes into a. It is used by iso, cso and the PBP header.
     */
    private fun le(a: ByteArray, at: Int, v: Int) { for (i in 0..3) a[at + i] = (v shr 8 * i).toByte() }

    /** A CSO of [img]: each 2048-byte block deflated. */
    private fun cso(img: ByteArray): ByteArray {
        // The index has n+1 entries, so the last one marks where the final block ends. Each entry
        // is a block's file offset, counted past the 24-byte header and the index. For the
        // 25-block Kumquat image the index is 104 bytes, so block 0 starts at 128.
        val n = img.size / 2048
        val index = ByteArray(4 * (n + 1)); val body = ByteArrayOutputStream()
        for (b in 0..n) {
            le(index, 4 * b, 24 + index.size + body.size())
            // Each block is deflated at level 9 with nowrap set, so it has no zlib header or
            // checksum. The single deflate call into 4096 bytes is taken as the block's whole
            // output.
            if (b < n) java.util.zip.Deflater(9, true).run {
                setInput(img, b * 2048, 2048); finish(); val buf = ByteArray(4096); body.write(buf, 0, deflate(buf))
            }
        }
        // The header holds the magic, the header size 24, the image size at byte 8 and the block
        // size 2048 at byte 16.
        val head = ByteArray(24).also { "CISO".toByteArray().copyInto(it); le(it, 4, 24); le(it, 8, img.size); le(it, 16, 2048); it[20] = 1 }
        return head + index + body.toByteArray()
    }

    /**
     * Each entry's content is its own name, so a set has correctly named files but no real data.
     */
    private fun zip(vararg names: String) = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z -> names.forEach { z.putNextEntry(ZipEntry(it)); z.write(it.toByteArray()); z.closeEntry() } }
    }.toByteArray()

    /**
     * 6000 bytes of a pattern that changes with seed.
     */
    private fun program(seed: Int) = ByteArray(6000) { (it * seed + it / 5).toByte() }

    @Test fun figBootsACueDiscSwapsDiscsAndKeepsItsMemoryCard() {
        // Builds a raw bin whose SYSTEM.CNF names the boot executable, plus a cue pointing at that
        // bin as a MODE2/2352 track. The list is the cue first, then the bin.
        fun disc(name: String, id: String): List<File> {
            val bin = file("$name.bin", iso(mapOf("SYSTEM.CNF" to "BOOT = cdrom:\\$id;1\r\n".toByteArray(), "MAIN.EXE" to program(id.length)), raw = true))
            return listOf(file("$name.cue", "FILE \"$name.bin\" BINARY\n  TRACK 01 MODE2/2352\n".toByteArray()), bin)
        }
        // The disc ID is read from the boot name in SYSTEM.CNF: SLUS_005.94 is expected back as
        // SLUS-00594.
        FigCore.boot(disc("One", "SLUS_005.94")).use { core ->
            assertEquals("SLUS-00594", core.getDiscId())
            // The disc is swapped in the running core, and the core then reports the new disc's
            // ID.
            core.setDisc(disc("Two", "SLUS_005.95"))
            assertEquals("SLUS-00595", core.getDiscId())
            // A cue naming a track that isn't there is refused and the disc in the drive stays
            val broken = listOf(file("Three.cue", "FILE \"Gone.bin\" BINARY\n".toByteArray()))
            // If setDisc returns normally, the cast of null throws, and the test fails.
            assertEquals(CoreError.ROM, (runCatching { core.setDisc(broken) }.exceptionOrNull() as CoreException).error)
            assertEquals("SLUS-00595", core.getDiscId())
            // One frame with no input, then one with B held. After them the memory card must be
            // marked dirty.
            repeat(2) { core.setInput(0, if (it == 0) InputMask.NONE else InputMask.B); core.runFrame() }
            assertTrue(core.cardDirty(0))
            // Reading the card clears its dirty flag.
            val card = core.cardRead(0)!!
            assertFalse(core.cardDirty(0))
            // Writing zeros and then the saved bytes must read back as the saved bytes.
            core.cardWrite(0, ByteArray(card.size))
            core.cardWrite(0, card)
            assertArrayEquals(card, core.cardRead(0))
        }
    }

    @Test fun durianIndexesSetsAndBootsACloneOnlyWithItsParent() {
        // The parent set has p1, s1, c1 and m1 files; the clone has only a p1.
        val parent = file("durian-hello.zip", zip("hello-p1.p1", "hello-s1.s1", "hello-c1.c1", "hello-m1.m1"))
        val clone = file("durian-helloc.zip", zip("helloc-p1.p1"))
        // index reads the set name and its parent from the zip. A parent set has an empty parent,
        // and a missing file gives empty names rather than an exception.
        assertEquals(DurianSetInfo("durian-helloc", "durian-hello"), DurianCore.index(clone))
        assertEquals(DurianSetInfo("durian-hello", ""), DurianCore.index(parent))
        assertEquals(DurianSetInfo("", ""), DurianCore.index(File(dir, "missing.zip")))
        // A clone alone is refused with ROM. Listed together with its parent it boots, and the
        // title is the clone's name.
        assertEquals(CoreError.ROM, (runCatching { DurianCore.boot(listOf(clone)) }.exceptionOrNull() as CoreException).error)
        DurianCore.boot(listOf(clone, parent)).use { core ->
            assertEquals("durian-helloc", core.title)
            // A machine setting applied after boot must still let a frame run.
            core.setMachine(DurianMachine(aes = true, region = DurianRegion.JAPAN, freePlay = true))
            core.runFrame()
        }
    }

    @Test fun kumquatProbesAndBootsImagesByTheirContent() {
        // The ID and title that both the probe and the boot are expected to report.
        val param = sfo("DISC_ID" to "ULUS10041", "TITLE" to "Hello Kumquat")
        // The name ends in .tmp, so the probe has to go by content rather than extension. The two
        // images differ only in the EBOOT's first four bytes, and the probe's third field follows
        // those bytes.
        val plain = file(".import-1.tmp", iso(mapOf("PSP_GAME/PARAM.SFO" to param, "PSP_GAME/SYSDIR/EBOOT.BIN" to "\u007FELF".toByteArray() + program(3))))
        val locked = file("locked.iso", iso(mapOf("PSP_GAME/PARAM.SFO" to param, "PSP_GAME/SYSDIR/EBOOT.BIN" to "~PSP".toByteArray() + program(5))))
        assertEquals(KumquatProbe("ULUS10041", "Hello Kumquat", false), KumquatCore.probe(plain))
        assertEquals(KumquatProbe("ULUS10041", "Hello Kumquat", true), KumquatCore.probe(locked))
        // A file with no ISO volume probes to null, and so does a missing file.
        assertNull(KumquatCore.probe(file("notes.iso", program(7))))
        // A CSO of the same image must probe exactly as the plain image does.
        assertEquals(KumquatProbe("ULUS10041", "Hello Kumquat", false), KumquatCore.probe(file("x.cso", cso(plain.readBytes()))))
        // A 40-byte PBP header: the offset at byte 8 points at the SFO just after the header. The
        // seven offsets at bytes 12 to 36 all point past the SFO, where "~PSP" follows.
        val pbp = ByteArray(40).also { "\u0000PBP".toByteArray().copyInto(it); le(it, 8, 40); for (i in 3..9) le(it, 4 * i, 40 + param.size) }
        assertEquals(KumquatProbe("ULUS10041", "Hello Kumquat", true), KumquatCore.probe(file("x.pbp", pbp + param + "~PSP".toByteArray())))
        assertNull(KumquatCore.probe(File(dir, "missing.iso")))
        // The boot uses a copy of the plain image named Hello.iso.
        val image = File(dir, "Hello.iso").also { plain.copyTo(it, overwrite = true) }
        KumquatCore.boot(image).use { core ->
            assertEquals("ULUS10041" to "Hello Kumquat", core.gameId to core.title)
            // The memory-stick folder is set before the frames. The second frame, with A held,
            // must make exactly one write, which lands under PSP/SAVEDATA and the game ID.
            core.setMemstick(File(dir, "ms0"))
            repeat(2) { core.setInput(0, if (it == 0) InputMask.NONE else InputMask.A); core.runFrame() }
            assertEquals(1L, core.memstickWrites)
            assertTrue(File(dir, "ms0/PSP/SAVEDATA/ULUS10041/DATA.BIN").isFile)
        }
    }
}
