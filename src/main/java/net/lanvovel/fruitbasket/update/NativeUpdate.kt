package net.lanvovel.fruitbasket.update

import net.lanvovel.fruitbasket.core.NativeLib

/** JNI check of the update list's minisign signature, in the same library as the cores. */
object NativeUpdate {
    /**
     * Loads the shared library before [verify] can be called.
     */
    init {
        NativeLib.ensureLoaded()
    }

    /**
     * Whether [signature] (a minisign signature file's text) signs [data] under [publicKey] (a
     * minisign public key, its base64 line or the whole file). A null key means the release key.
     */
    external fun verify(data: ByteArray, signature: String, publicKey: String?): Boolean
}
