@file:JvmName("FruitCoreKt")

package net.lanvovel.fruitbasket.core

import java.util.TimeZone

/** Unix seconds shifted by the default timezone's offset, so that clocks
 *  read as local time. */
fun localUnixSeconds(millis: Long = System.currentTimeMillis()): Long =
    millis / 1000 + TimeZone.getDefault().getOffset(millis) / 1000
