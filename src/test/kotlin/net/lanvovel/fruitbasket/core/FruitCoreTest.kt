/*
 * Runs every Fruit core on one patterned 8192-byte ROM and checks pictures, audio, save states and
 * battery saves. It then checks that failures in create, state load and frame arrive as
 * CoreException with the matching CoreError. Last, it checks that a console switch changes the
 * Coconut picture.
 */
package net.lanvovel.fruitbasket.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FruitCoreTest {
    private val rom = ByteArray(8192) { (it * 37 + it / 7).toByte() }

    /**
     * Runs three frames with the same mask, then copies the framebuffer's remaining bytes so
     * callers can compare plain arrays.
     */
    private fun FruitCore.picture(mask: InputMask): ByteArray {
        repeat(3) { setInput(0, mask); runFrame() }
        return framebuffer().let { b -> ByteArray(b.remaining()).also { b.get(it) } }
    }

    @Test fun everyFruitRunsFramesThatFollowInputWithAudioStateAndBatterySave() {
        for (fruit in Fruit.entries) fruit.makeCore(rom).use { core ->
            val start = core.saveState()
            val idle = core.picture(InputMask.NONE)
            // Four bytes per pixel, so the size must be width times height times 4.
            assertEquals(fruit.name, core.frameSize.first * core.frameSize.second * 4, idle.size)
            assertTrue(fruit.name, core.readAudio(ShortArray(4096)) > 0)
            // Each loadState(start) rewinds to the first state. The A picture must then differ
            // from idle, and a second idle run must match the first byte for byte.
            core.loadState(start)
            assertFalse(fruit.name, idle.contentEquals(core.picture(InputMask.A)))
            core.loadState(start)
            assertArrayEquals(fruit.name, idle, core.picture(InputMask.NONE))
            if (fruit == Fruit.PEAR) assertEquals(listOf(false, true), core.screens.map { it.touch })
            // This block applies only to cores with SRAM. Frames with B held must mark the SRAM
            // dirty and reading must clear the flag. Writing zeros must change the contents, and
            // writing the saved bytes must restore them.
            if (core.sramSize > 0) {
                core.picture(InputMask.B)
                assertTrue(fruit.name, core.sramDirty)
                val saved = core.readSram()!!
                assertFalse(core.sramDirty)
                core.writeSram(ByteArray(saved.size))
                assertNotEquals(saved.toList(), core.readSram()!!.toList())
                core.writeSram(saved)
                assertArrayEquals(saved, core.readSram())
            }
        }
    }

    @Test fun aFailedCreateStateLoadOrFrameSurfacesAsTheCoreError() {
        // The cast throws when the block returns normally or throws another type, and either way
        // the test fails.
        fun error(block: () -> Unit) = (runCatching(block).exceptionOrNull() as CoreException).error
        assertEquals(CoreError.ROM, error { Fruit.CRABAPPLE.makeCore(ByteArray(0)) })
        Fruit.OLIVE.makeCore(rom).use { assertEquals(CoreError.STATE, error { it.loadState(rom) }) }
        Fruit.PLUM.makeCore(ByteArray(64) { -1 }).use { assertEquals(CoreError.PANIC, error { it.runFrame() }) }
    }

    @Test fun aConsoleSwitchPressReachesTheConsoleBetweenFrames() {
        (Fruit.COCONUT.makeCore(rom) as CoconutCore).use { core ->
            val start = core.saveState()
            val colour = core.picture(InputMask.NONE)
            core.loadState(start)
            // The switch is pressed between the rewind and the next frames, and the following
            // picture must differ from the one taken without it.
            core.pressSwitch(ConsoleSwitch.TV_TYPE)
            assertFalse(colour.contentEquals(core.picture(InputMask.NONE)))
        }
    }
}
