/*
 * Runs the app's self-update flow from check through download and verification to install. check()
 * fetches the update list and its signature on a single worker thread, passes both to
 * UpdateRules.evaluate, and posts the result back to the main thread, which records prefs and sets
 * the Compose-observed state. download() streams the APK into a cache folder while hashing it,
 * then checks its size, SHA-256, package name, version code and signers before handing it to
 * install(). install() passes the file to Installer, and installStatus turns Installer's reports
 * into states. Each public action returns early unless the current state allows it, and a shared
 * generation counter lets cancel and dismiss make any in-flight download discard its results.
 */
package net.lanvovel.fruitbasket.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import net.lanvovel.fruitbasket.storage.Prefs

/**
 * The update engine: poll the static site, rule on what it says, and carry the update from
 * download to install.
 *
 * State changes and install results cross to the main thread; network and file work runs
 * in order on one worker thread.
 */
class Updater(
    context: Context,
    private val prefs: Prefs,
    val config: UpdateConfig,
    private val installedVersionCode: Long,
    private val verify: (ByteArray, String) -> Boolean = { bytes, sig ->
        NativeUpdate.verify(bytes, sig, config.publicKey)
    },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())

    // One worker thread, so transfers and cleanups run one at a time, in order
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "FruitBasket.update")
    }
    // Bumped by download, cancel and dismiss; worker code and posted callbacks compare their
    // captured value with it and drop their work when it has moved. It is atomic because the
    // worker reads it while the main thread writes it.
    private val generation = AtomicInteger()

    // Every downloaded file lives here, and the whole folder is wiped at the start of each
    // download, on cancel, on dismiss and when a check finds nothing newer.
    val dir: File = File(context.cacheDir, "updates")

    // Compose snapshot state, so readers recompose on each change; work on the worker thread
    // reaches it only through main.post.
    var state by mutableStateOf<UpdateState>(UpdateState.Idle)
        private set

    // FLAG_ACTIVITY_NEW_TASK is added because the stored context is the application context, not
    // an Activity.
    var startActivity: (Intent) -> Unit = { this.context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }

    var installer = Installer(this.context)

    // Reports whether the user lets this app install unknown apps; false sends install() to
    // NeedsPermission.
    var canInstall: () -> Boolean = { this.context.packageManager.canRequestPackageInstalls() }

    // Only these states have work in flight; Available, Ready, NeedsPermission and the result
    // states do not count, so check() and dismiss() may replace them.
    private val busy: Boolean
        get() = state is UpdateState.Checking || state is UpdateState.Downloading ||
            state is UpdateState.Verifying || state is UpdateState.Installing

    /** Checks at most once a day, when checks are enabled and nothing is playing. */
    fun checkOnLaunch(playing: Boolean) {
        // The comparison is with Idle, so UpToDate, CheckFailed or an offer on screen also block
        // the launch check.
        if (playing || !prefs.checkForUpdates || state != UpdateState.Idle) return
        // Example: with lastUpdateCheck at 1,000,000 ms, a launch at 87,399,999 ms is skipped and
        // one at 87,400,000 ms checks. finishCheck stamps the time on failure too, so a failed
        // check also waits a day.
        if (now() - prefs.lastUpdateCheck < DAY_MS) return
        check()
    }

    /** Fetches and evaluates the signed update list; does nothing while busy. */
    fun check() {
        if (busy) return
        state = UpdateState.Checking
        // Read on the main thread before the hand-off, so the worker never touches prefs.
        val eraFloor = prefs.newestManifestGenerated
        worker.execute {
            val result = runCatching {
                // One byte over UpdateRules.MANIFEST_LIMIT is asked for, so an oversized list
                // comes back longer than the limit and evaluate can tell.
                val manifestBytes = get(config.manifestUrl, MANIFEST_LIMIT_BYTES)
                if (manifestBytes == null) {
                    CheckResult.Rejected("There's no update list.")
                } else {
                    // A missing signature (404) reaches evaluate as null rather than failing the
                    // check here.
                    val signature = get(config.signatureUrl, SIGNATURE_LIMIT.toLong())
                        ?.decodeToString()
                    UpdateRules.evaluate(
                        manifestBytes,
                        signature,
                        verify,
                        eraFloor,
                        installedVersionCode,
                        Build.VERSION.SDK_INT,
                        config.origin,
                    )
                }
            }
            // Any exception, including non-200 statuses from get, travels inside the Result to the
            // main thread.
            main.post { finishCheck(result) }
        }
    }

    private fun finishCheck(result: Result<CheckResult>) {
        prefs.lastUpdateCheck = now()
        // On failure the message names config.origin with everything up to and including "://"
        // removed.
        result.fold(
            onSuccess = { check ->
                // Only accepted manifests may advance the era
                check.accepted?.let { accepted ->
                    val floor = prefs.newestManifestGenerated
                    // Example: with the floor at 100, an accepted list generated at 120 moves it
                    // to 120, and one at 90 leaves it at 100.
                    if (floor == null || accepted.generated > floor) {
                        prefs.newestManifestGenerated = accepted.generated
                    }
                }
                state = when (check) {
                    is CheckResult.Available -> UpdateState.Available(check.accepted)
                    is CheckResult.UpToDate -> {
                        // Nothing newer to offer: drop any held APK
                        worker.execute { dir.deleteRecursively() }
                        UpdateState.UpToDate(check.accepted)
                    }
                    is CheckResult.Rejected -> {
                        Log.w(TAG, "manifest rejected: ${check.reason}")
                        UpdateState.CheckFailed(check.reason)
                    }
                }
            },
            onFailure = { e ->
                Log.i(TAG, "check failed", e)
                state = UpdateState.CheckFailed(
                    "Couldn't reach ${config.origin.substringAfter("://")}."
                )
            },
        )
    }

    /** Null when the file is absent (404); any status other than 200 throws. */
    private fun get(url: String, limit: Long): ByteArray? {
        val connection = open(url)
        try {
            // Reading responseCode sends the request; a 404 counts as "no file", not an error.
            if (connection.responseCode == 404) return null
            if (connection.responseCode != 200) {
                throw IOException("HTTP ${connection.responseCode} for $url")
            }
            return connection.inputStream.use { readLimited(it, limit) }
        } finally {
            // Runs on every path, including the throws above.
            connection.disconnect()
        }
    }

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            // Caches are bypassed so a newly published list or APK is seen at once.
            useCaches = false
            // HttpURLConnection follows redirects only within the same protocol, so an http/https
            // switch ends in a non-200 status.
            instanceFollowRedirects = true
            setRequestProperty("Cache-Control", "no-cache")
        }

    // Stops once the total passes limit but keeps the whole last chunk, so the result can exceed
    // limit by up to one buffer. Example: with limit 10, a 20-byte body read in one call returns
    // all 20 bytes.
    private fun readLimited(input: InputStream, limit: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            out.write(buffer, 0, n)
            total += n
            // One byte past the cap is enough to know it was exceeded
            if (total > limit) break
        }
        return out.toByteArray()
    }

    /** Starts downloading the offered update, or retries a failed one. */
    fun download() {
        // A Failed state carries its manifest, so retrying reuses it.
        val manifest = when (val s = state) {
            is UpdateState.Available -> s.manifest
            is UpdateState.Failed -> s.manifest // Retrying a stopped download starts it over
            else -> return
        }
        // Incremented before the worker starts, so progress and results from any older download no
        // longer match.
        val gen = generation.incrementAndGet()
        state = UpdateState.Downloading(manifest, 0L)
        worker.execute {
            val result = runCatching { fetchAndVerify(manifest, gen) }
            main.post {
                // This also swallows the Cancelled thrown after cancel or dismiss, leaving the
                // state they set.
                if (generation.get() != gen) return@post // The user moved on
                result.fold(
                    onSuccess = { apk -> state = UpdateState.Ready(manifest, apk) },
                    onFailure = { e -> state = failure(manifest, e) },
                )
            }
        }
    }

    /** Keep browsing: back to the offer, throwing the transfer and the held APK away. */
    fun cancel() {
        // update is null for Idle, Checking, UpToDate and CheckFailed, so those do nothing.
        val manifest = state.update ?: return
        if (state is UpdateState.Installing) return // Past the point of no return
        // The running fetchAndVerify throws Cancelled at its next read, and its queued progress
        // posts are ignored. The delete below is queued behind it on the same thread, so it runs
        // after that task ends.
        generation.incrementAndGet()
        state = UpdateState.Available(manifest)
        worker.execute { dir.deleteRecursively() }
    }

    /** "Later": back to idle, dropping any held APK. */
    fun dismiss() {
        // A download in progress can only be stopped through cancel().
        if (busy) return
        generation.incrementAndGet()
        state = UpdateState.Idle
        worker.execute { dir.deleteRecursively() }
    }

    /** Install. The whole check already happened at download time. */
    fun install() {
        val (manifest, apk) = when (val s = state) {
            is UpdateState.Ready -> s.manifest to s.apk
            is UpdateState.NeedsPermission -> s.manifest to s.apk
            else -> return
        }
        // After the user grants the permission in settings, resumed() calls install() again from
        // NeedsPermission.
        if (!canInstall()) {
            state = UpdateState.NeedsPermission(manifest, apk)
            return
        }
        state = UpdateState.Installing(manifest, apk)
        worker.execute {
            try {
                installer.install(apk, context.packageName) { status -> installStatus(manifest, apk, status) }
            } catch (e: Exception) {
                Log.w(TAG, "install session failed", e)
                main.post {
                    state = UpdateState.Failed(
                        manifest, "Not installed",
                        "Android couldn't start the install. Fruit Basket hasn't changed."
                    )
                }
            }
        }
    }

    private fun installStatus(manifest: UpdateManifest, apk: File, status: Installer.Status) {
        when (status) {
            is Installer.Status.NeedsUser -> startActivity(status.intent)
            Installer.Status.Success -> state = UpdateState.Idle // The process is about to be replaced
            is Installer.Status.Failure -> {
                // Returning to Ready keeps the same verified file, so installing again needs no
                // new download.
                if (status.aborted) {
                    // The user dismissed the system dialog; the APK stays ready
                    state = UpdateState.Ready(manifest, apk)
                } else {
                    Log.w(TAG, "install failed: ${status.code} ${status.message}")
                    state = UpdateState.Failed(
                        manifest, "Not installed",
                        "Android didn't install it (${status.message ?: "code ${status.code}"})." +
                            " Fruit Basket hasn't changed.",
                    )
                }
            }
        }
    }

    /** The "install unknown apps" settings page for our own package. */
    fun openInstallPermission() {
        // The package: URI opens the page for this app alone rather than the list of all apps.
        val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            .setData(Uri.parse("package:${context.packageName}"))
        startActivity(settings)
    }

    /** Back from the settings page: install if the permission is now granted. */
    fun resumed() {
        if (state is UpdateState.NeedsPermission && canInstall()) install()
    }

    /** The download-then-verify state machine; every step must pass or nothing is installed. */
    private fun fetchAndVerify(manifest: UpdateManifest, gen: Int): File {
        // Starting from an empty folder means no earlier part file survives, so a retry always
        // restarts from byte zero.
        dir.deleteRecursively()
        dir.mkdirs()
        // Bytes are written under the .part name; the .apk name appears only after the hash
        // matches.
        val part = File(dir, "fruit-basket-${manifest.versionCode}.apk.part")
        val digest = MessageDigest.getInstance("SHA-256")

        val connection = open(manifest.url)
        var written = 0L
        var lastProgress = 0L
        try {
            // Only IOExceptions become Stopped with the byte count; Refused and Cancelled are not
            // IOExceptions and pass through unchanged.
            try {
                if (connection.responseCode != 200) {
                    throw IOException("HTTP ${connection.responseCode}")
                }
                connection.inputStream.use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                        while (true) {
                            // Checked before each read; a read stuck on the network is bounded
                            // only by READ_TIMEOUT_MS.
                            if (generation.get() != gen) throw Cancelled()
                            val n = input.read(buffer)
                            if (n < 0) break
                            // Never accept more than the update list declares
                            if (written + n > manifest.size) {
                                throw Refused("The download is bigger than the update list says.")
                            }
                            output.write(buffer, 0, n)
                            digest.update(buffer, 0, n)
                            written += n
                            // Posts at most about one progress update per PROGRESS_INTERVAL_NS;
                            // bytes is copied so each post shows its own count.
                            val now = System.nanoTime()
                            if (now - lastProgress > PROGRESS_INTERVAL_NS) {
                                lastProgress = now
                                val bytes = written
                                main.post {
                                    if (generation.get() == gen) {
                                        state = UpdateState.Downloading(manifest, bytes)
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                // The transfer failed; report how far it got
                throw Stopped(written, e)
            }
        } finally {
            connection.disconnect()
        }
        main.post { if (generation.get() == gen) state = UpdateState.Verifying(manifest) }

        try {
            // A short file is treated like a dropped connection and keeps its byte count for the
            // Failed state.
            if (written != manifest.size) {
                if (written < manifest.size) throw Stopped(written, IOException("short"))
                else throw Refused("The download's size is wrong.")
            }
            // toHex yields lowercase hex, and the comparison is case-sensitive, so manifest.sha256
            // must be lowercase to match.
            val hex = digest.digest().toHex()
            if (hex != manifest.sha256) {
                throw Refused("The download doesn't match the checksum the site signed.")
            }
            val apk = File(dir, "fruit-basket-${manifest.versionCode}.apk")
            if (!part.renameTo(apk)) throw IOException("rename")
            // The package checks read the renamed file; if they throw, the catch below deletes it.
            checkPackage(apk, manifest)
            return apk
        } catch (e: Exception) {
            // A failed verification leaves no download behind
            part.delete()
            File(dir, "fruit-basket-${manifest.versionCode}.apk").delete()
            throw e
        }
    }

    // The download must be this app, at the version the update list names, signed by the
    // same signers as the installed app.
    private fun checkPackage(apk: File, manifest: UpdateManifest) {
        val pm = context.packageManager
        // Null means PackageManager could not parse the file as an APK.
        val archive = archiveInfo(pm, apk) ?: throw Refused("The download isn't an Android app.")
        if (archive.packageName != context.packageName) {
            throw Refused("The download is a different app.")
        }
        if (archive.longVersionCode != manifest.versionCode) {
            throw Refused("The download isn't the version the update list names.")
        }
        val installed = installedInfo(pm)
        @Suppress("DEPRECATION")
        val archiveSigners = archive.signingInfo?.apkContentsSigners?.toSet().orEmpty()
        @Suppress("DEPRECATION")
        val installedSigners = installed.signingInfo?.apkContentsSigners?.toSet().orEmpty()
        // Sets are compared exactly. Example: installed {A} against downloaded {A, B} is refused,
        // and an empty set is refused even if the installed set is empty too.
        if (archiveSigners.isEmpty() || archiveSigners != installedSigners) {
            throw Refused("The download isn't signed by Fruit Basket's key.")
        }
    }

    // API 33 added the PackageInfoFlags overloads; older versions use the int-flag form.
    private fun archiveInfo(pm: PackageManager, apk: File): PackageInfo? =
        if (Build.VERSION.SDK_INT >= 33) {
            pm.getPackageArchiveInfo(
                apk.path, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
        }

    private fun installedInfo(pm: PackageManager): PackageInfo =
        if (Build.VERSION.SDK_INT >= 33) {
            pm.getPackageInfo(
                context.packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        }

    // Cancelled would fall to the else branch, but it is only thrown after the generation changed,
    // so download() drops it first.
    private fun failure(manifest: UpdateManifest, e: Throwable): UpdateState = when (e) {
        is Stopped -> UpdateState.Failed(
            manifest, "Download stopped",
            "The connection dropped. Nothing was installed, and Fruit Basket still works." +
                " Trying again starts the download over.",
            e.bytes,
        )
        is Refused -> UpdateState.Failed(manifest, "Update refused", "${e.message} Nothing was installed.")
        else -> {
            Log.w(TAG, "download failed", e)
            UpdateState.Failed(
                manifest, "Download stopped",
                "Something went wrong saving the update. Nothing was installed."
            )
        }
    }

    /** No state change: the cancel already made one. */
    private class Cancelled : Exception()

    // Its message is shown to the user, followed by "Nothing was installed."
    private class Refused(message: String) : Exception(message)

    // Carries the bytes written before the transfer stopped, which becomes Failed.atBytes.
    private class Stopped(val bytes: Long, cause: Throwable) : Exception(cause)

    companion object {
        private const val TAG = "FruitBasket.update"
        private const val MANIFEST_LIMIT_BYTES = UpdateRules.MANIFEST_LIMIT + 1L
        private const val SIGNATURE_LIMIT = 4096
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 30_000
        private const val DOWNLOAD_BUFFER_SIZE = 64 * 1024
        /**
         * 100 ms.
         */
        private const val PROGRESS_INTERVAL_NS = 100_000_000L
        /**
         * 86,400,000 ms.
         */
        const val DAY_MS = 24 * 60 * 60 * 1000L
    }
}

/**
 * Formatting a Byte with %02x shifts negative values into 0–255. Example: bytes 0x0A and -1 give
 * "0aff".
 */
internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
