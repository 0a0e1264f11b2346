package net.lanvovel.fruitbasket.core

/** Loads the single consolidated `libfbandroid.so` once. */
object NativeLib {
    /**
     * Runs once, on first access to this object; a missing library throws here.
     */
    init {
        System.loadLibrary("fbandroid")
    }

    /** Forces the library to load now (it loads when this object initializes). */
    fun ensureLoaded() {}
}
