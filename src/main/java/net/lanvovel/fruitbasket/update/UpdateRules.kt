package net.lanvovel.fruitbasket.update

import kotlinx.serialization.json.Json

/**
 * What a phone trusts before it brings a download anywhere near install.
 * The signature is checked before a byte is parsed.
 */
object UpdateRules {
    /** Where the update list lives. */
    const val MANIFEST_URL =
        "https://projects.example/fruit-basket/android/update.json"

    const val ORIGIN = "https://projects.example"

    /** Size ceilings for the list and for the download. */
    const val MANIFEST_LIMIT = 64 * 1024
    const val APK_LIMIT = 512L * 1024 * 1024

    /** The update signing key's id. */
    const val KEY_ID = "9A7C56F99E6460E9"

    /** The only list schema this build reads. */
    const val SCHEMA = 1

    /**
     * Unknown keys are skipped, so a schema 1 list may gain fields without breaking this reader.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val generatedFormat = Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\dZ""")
    /**
     * Lowercase hex only, so an uppercase checksum is refused.
     */
    private val sha256Format = Regex("""[0-9a-f]{64}""")

    /**
     * The whole trust decision.
     * [verify] checks the list against its detached signature;
     * [newestGenerated] is the newest list timestamp already seen, so an
     * older list is refused.
     */
    fun evaluate(
        bytes: ByteArray,
        minisig: String?,
        verify: (data: ByteArray, signature: String) -> Boolean,
        newestGenerated: String?,
        installedVersionCode: Long,
        sdkInt: Int,
        origin: String = ORIGIN,
    ): CheckResult {
        if (minisig.isNullOrBlank()) return CheckResult.Rejected("The update list isn't signed.")
        // Checked before verify, so verification never runs on more than 64 KiB.
        if (bytes.size > MANIFEST_LIMIT) return CheckResult.Rejected("The update list is too large.")
        val signed = verify(bytes, minisig)
        if (!signed) return CheckResult.Rejected("The update list's signature doesn't match.")
        val manifest = runCatching { json.decodeFromString<UpdateManifest>(bytes.decodeToString()) }
            .getOrElse { return CheckResult.Rejected("The update list can't be read.") }
        // Schema first: a newer shape's other fields mean nothing to this reader.
        if (manifest.schema != SCHEMA) {
            return CheckResult.Rejected("The update list is a newer kind (schema ${manifest.schema}).")
        }
        if (!manifest.generated.matches(generatedFormat)) {
            return CheckResult.Rejected("The update list has no valid date.")
        }
        // The date check above makes this text comparison sound, since fixed-width UTC stamps sort
        // by text in time order. An equal stamp passes, so the same list can be read again.
        if (newestGenerated != null && manifest.generated < newestGenerated) {
            return CheckResult.Rejected("The update list is older than one already seen.")
        }
        // The trailing slash stops a host that only begins with the origin, such as
        // projects.example.other, from passing.
        if (!manifest.url.startsWith("$origin/")) {
            return CheckResult.Rejected("The update isn't on ${origin.substringAfter("://")}.")
        }
        if (manifest.size !in 1..APK_LIMIT) {
            return CheckResult.Rejected("The update's size is wrong.")
        }
        if (!manifest.sha256.matches(sha256Format)) {
            return CheckResult.Rejected("The update's checksum is wrong.")
        }
        return when {
            manifest.versionCode <= installedVersionCode -> CheckResult.UpToDate(manifest)
            // A newer build this SDK can't install is reported as up to date, not refused.
            manifest.minSdk > sdkInt -> CheckResult.UpToDate(manifest)
            else -> CheckResult.Available(manifest)
        }
    }

    /** scheme://host of a URL; the scheme is empty when the URL has none. */
    fun originOf(url: String): String =
        url.substringBefore("://", "") + "://" + url.substringAfter("://").substringBefore('/')
}
