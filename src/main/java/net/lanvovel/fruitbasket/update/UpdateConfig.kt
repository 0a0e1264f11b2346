package net.lanvovel.fruitbasket.update

/**
 * Where the updater looks and whom it trusts: the list, its detached signature, the origin the
 * download must come from, and the minisign public key. A null [publicKey] means the release key
 * built into [NativeUpdate].
 */
data class UpdateConfig(
    val manifestUrl: String,
    val origin: String,
    val publicKey: String?,
) {
    /** The list's URL plus ".minisig", as minisign names a detached signature. */
    val signatureUrl: String get() = "$manifestUrl.minisig"

    companion object {
        /**
         * [UpdateRules]' site and the release key, unless the debug settings hold a list [url]
         * or a [key]: each one set replaces its default, with the origin taken from the URL.
         * [debug] is the build type as the caller passes it; the settings apply in either.
         */
        fun forBuild(debug: Boolean, url: String?, key: String?): UpdateConfig =
            if (url == null) UpdateConfig(UpdateRules.MANIFEST_URL, UpdateRules.ORIGIN, key)
            else UpdateConfig(url, UpdateRules.originOf(url), key)
    }
}
