package net.lanvovel.fruitbasket.core

/** Video and audio facts about a started core. */
data class CoreInfo(
    val width: Int,
    val height: Int,
    val fpsNum: Int,
    val fpsDen: Int,
    val sampleRate: Int,
    val ports: Int,
) {
    /**
     * Both parts are read as unsigned, and a zero fpsDen yields Infinity or NaN.
     */
    val fps: Double get() = fpsNum.toUInt().toDouble() / fpsDen.toUInt().toDouble()

    constructor(a: IntArray) : this(a[0], a[1], a[2], a[3], a[4], a[5])
}
