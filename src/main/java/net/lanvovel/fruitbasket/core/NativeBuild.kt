/*
 * Exposes the native build's version stamps: one string per linked core and an integer ABI
 * version, each read through a static JNI call.
 */
package net.lanvovel.fruitbasket.core

import kotlin.jvm.JvmStatic

/** The native build stamp: one version string per linked core, plus the shared ABI version. */
object NativeBuild {
    /**
     * Every external here needs the library loaded first; otherwise the first call fails with
     * UnsatisfiedLinkError.
     */
    init { NativeLib.ensureLoaded() }
    @JvmStatic external fun kiwiVersion(): String
    @JvmStatic external fun gbaVersion(): String
    @JvmStatic external fun gbVersion(): String
    @JvmStatic external fun durianVersion(): String
    @JvmStatic external fun snesVersion(): String
    @JvmStatic external fun nesVersion(): String
    @JvmStatic external fun figVersion(): String
    @JvmStatic external fun kumquatVersion(): String
    @JvmStatic external fun starfruitVersion(): String
    @JvmStatic external fun plumVersion(): String
    @JvmStatic external fun pearVersion(): String
    @JvmStatic external fun coconutVersion(): String
    @JvmStatic external fun cherryVersion(): String
    @JvmStatic external fun abiVersion(): Int
}
