/*
 * Tests StateStore's four slots with their thumbnails, the write, commit and undo cycle, the auto
 * state, and damaged files. A write over a full slot keeps the earlier state and thumbnail, which
 * undo restores until commit discards them.
 */
package net.lanvovel.fruitbasket.storage

import java.io.IOException
import net.lanvovel.fruitbasket.core.Fruit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun slotsKeepThePreviousStateUntilCommitOrUndo() {
        val states = StateStore(tmp.root, Fruit.OLIVE, StateStore.sha1Hex(byteArrayOf(1)))
        val big = ByteArray(100_000) { (it % 7).toByte() }
        // write returns the slot's previous info, null while the slot is empty; the body is
        // 100,000 patterned bytes.
        assertNull(states.write(big, byteArrayOf(9), 2))
        // allInfo lists the four slots in order, so slot 2 sits at index 1.
        assertEquals(listOf(null, 2, null, null), states.allInfo().map { it?.slot })
        assertEquals(states.thumbnailFile(2), states.allInfo()[1]!!.thumbnail)
        assertArrayEquals(big, states.read(2))

        assertEquals(2, states.write(byteArrayOf(5), null, 2)!!.slot)
        assertArrayEquals(byteArrayOf(5), states.read(2))
        // A null thumbnail leaves the new state without one, while the earlier thumbnail is kept
        // for undo.
        assertNull(states.info(2)!!.thumbnail)
        states.undo(2)
        assertArrayEquals(big, states.read(2))
        assertArrayEquals(byteArrayOf(9), states.thumbnailFile(2).readBytes())

        states.write(byteArrayOf(6), byteArrayOf(8), 2)
        // After commit there is no earlier state left, so undo empties the slot and info(2) is
        // null.
        states.commit(2)
        states.undo(2)
        assertNull(states.info(2))
        states.write(byteArrayOf(6), byteArrayOf(8), 4)
        // delete clears slot 4 as well, leaving all four empty.
        states.delete(4)
        assertEquals(listOf<SlotInfo?>(null, null, null, null), states.allInfo())
    }

    @Test fun theAutoStateAndCorruptFiles() {
        val states = StateStore(tmp.root, Fruit.KUMQUAT, "abc")
        assertNull(states.readAuto())
        states.writeAuto(byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), states.readAuto())
        states.deleteAuto()
        assertNull(states.readAuto())

        val good = StateStore.compress(ByteArray(1000) { 1 })
        // Three damaged forms: unrelated bytes, a valid file cut to 9 bytes, and one with byte 5
        // changed; readAuto answers null for each, while read(1) throws.
        for (bad in listOf("junk".toByteArray(), good.copyOf(9), good.copyOf().also { it[5] = 0x10 })) {
            states.autoFile.writeBytes(bad)
            assertNull(states.readAuto())
            states.stateFile(1).writeBytes(bad)
            try { states.read(1); fail() } catch (e: IOException) { assertEquals("not a state file", e.message) }
        }
    }
}
