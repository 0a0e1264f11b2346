package net.lanvovel.fruitbasket.core

/** A live Sega Mega Drive core. */
class PlumCore(rom: ByteArray) : FruitCore(Fruit.PLUM, rom)
