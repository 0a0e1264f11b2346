package net.lanvovel.fruitbasket.core

/** Reads cartridge metadata straight off the ROM header bytes, without
 *  creating a core. */
object GameBoyHeader {
    /** True when the CGB flag byte at 0x143 is 0x80 or 0xC0. */
    fun isColor(rom: ByteArray): Boolean {
        // The header must reach offset 0x143, meaning at least 0x144 bytes; shorter ROMs count as
        // not colour.
        if (rom.size <= 0x143) return false
        // Masking makes the byte unsigned, so 0x80 and 0xC0 compare as positive ints.
        val flag = rom[0x143].toInt() and 0xff
        return flag == 0x80 || flag == 0xC0
    }
}
