package net.lanvovel.fruitbasket.update

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import net.lanvovel.fruitbasket.storage.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Updater and UpdateRules as MainActivity builds them, against the stand-in site on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ApkDigestShadow::class, ParsedSigningInfoShadow::class, InstallSessionShadow::class])
class UpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val prefs = Prefs(activity)
    private val site = UpdateSite().also { it.pointAt(prefs) }
    private val updater = updater()
    private val seen = mutableListOf<UpdateState>()

    private fun updater(now: () -> Long = { System.currentTimeMillis() }) =
        Updater(activity, prefs, UpdateConfig.forBuild(false, prefs.debugUpdateUrl, prefs.debugUpdateKey), 11L, now = now)

    @After fun stop() = site.close()

    /** Runs the main looper one task at a time, noting each state, until [done] holds. */
    private fun await(done: (UpdateState) -> Boolean): UpdateState {
        val end = System.currentTimeMillis() + 10_000
        while (!done(updater.state)) {
            check(System.currentTimeMillis() < end) { "stuck at ${updater.state}" }
            val looper = shadowOf(Looper.getMainLooper())
            if (looper.isIdle) Thread.sleep(2) else looper.runOneTask()
            if (seen.lastOrNull() != updater.state) seen += updater.state
        }
        return updater.state
    }

    /** Waits for work off the main thread, in real time. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end)
            Thread.sleep(2)
        }
    }

    private fun checked(): UpdateState {
        updater.check()
        return await { it !is UpdateState.Checking }
    }

    private fun offered(list: String = site.manifest()): UpdateManifest {
        site.publish(list)
        return (checked() as UpdateState.Available).manifest
    }

    @Test fun checksOnLaunchOnceADayAndRefusesEachBadList() {
        site.publish()
        updater.checkOnLaunch(playing = true)
        assertEquals(UpdateState.Idle, updater.state)
        updater.checkOnLaunch(playing = false)
        assertEquals(12L, (await { it !is UpdateState.Checking } as UpdateState.Available).manifest.versionCode)
        assertEquals("2030-01-02T03:04:05Z", prefs.newestManifestGenerated)
        updater().apply { checkOnLaunch(playing = false) }.also { assertEquals(UpdateState.Idle, it.state) }
        site.publish(site.manifest(versionCode = 11))
        assertTrue(checked() is UpdateState.UpToDate)

        val host = site.origin.substringAfter("://")
        val refusals = listOf(
            { site.publish(signed = false) } to "The update list isn't signed.",
            { site.publish(); site.files["/update.json"] = site.manifest(versionCode = 99).toByteArray() }
                to "The update list's signature doesn't match.",
            { site.publish(site.manifest() + " ".repeat(70_000)) } to "The update list is too large.",
            { site.publish("{\"schema\":") } to "The update list can't be read.",
            { site.publish(site.manifest(schema = 2)) } to "The update list is a newer kind (schema 2).",
            { site.publish(site.manifest(generated = "2030-01-02")) } to "The update list has no valid date.",
            { site.publish(site.manifest(generated = "2029-12-31T23:59:59Z")) }
                to "The update list is older than one already seen.",
            { site.publish(site.manifest(url = "http://127.0.0.1.example/app.apk")) } to "The update isn't on $host.",
            { site.publish(site.manifest(size = 0)) } to "The update's size is wrong.",
            { site.publish(site.manifest(sha256 = "AB".repeat(32))) } to "The update's checksum is wrong.",
            { site.files.remove("/update.json") } to "There's no update list.",
            { site.close() } to "Couldn't reach $host.",
        )
        for ((serve, reason) in refusals) {
            serve()
            assertEquals(reason, UpdateState.CheckFailed(reason), checked())
            assertEquals(null, updater.state.update)
        }
    }

    @Test fun downloadsWithProgressVerifiesAndInstallsThroughThePermissionSteps() {
        UpdateSite.signInstalledAppLikeTheApk(app)
        val manifest = offered()
        updater.download()
        val ready = await { it is UpdateState.Ready } as UpdateState.Ready
        assertTrue(seen.any { it is UpdateState.Downloading && it.bytes in 1 until manifest.size })
        assertTrue(seen.any { it is UpdateState.Verifying })
        assertEquals(UpdateSite.sha256(ready.apk.readBytes()), manifest.sha256)

        // No permission yet: the card asks for it, and coming back without it changes nothing.
        updater.install()
        assertTrue(updater.state is UpdateState.NeedsPermission)
        updater.openInstallPermission()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        updater.resumed()
        assertTrue(updater.state is UpdateState.NeedsPermission)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        updater.resumed()
        assertTrue(updater.state is UpdateState.Installing)

        // Android asks the user, who turns it down: the APK stays ready. Then it fails, then it installs.
        val commits = InstallSessionShadow.committed.apply { clear() }
        fun answer(session: Int, status: Int, extras: Intent.() -> Unit = {}) {
            waitFor { commits.size >= session }
            val fill = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras)
            commits[session - 1].sendIntent(app, 0, fill, null, null)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        answer(1, PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        answer(1, PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals(ready, updater.state)
        updater.install()
        answer(2, PackageInstaller.STATUS_FAILURE_STORAGE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no room") }
        assertEquals("Android didn't install it (no room). Fruit Basket hasn't changed.", (updater.state as UpdateState.Failed).message)
        updater.download()
        await { it is UpdateState.Ready }
        updater.install()
        answer(3, PackageInstaller.STATUS_SUCCESS)
        assertEquals(UpdateState.Idle, updater.state)
    }

    @Test fun cancelNotNowAndTryAgainAfterADroppedDownload() {
        UpdateSite.signInstalledAppLikeTheApk(app)
        offered()
        site.dropAt = 3000
        updater.download()
        val dropped = await { it is UpdateState.Failed } as UpdateState.Failed
        assertEquals("Download stopped" to 3000L, dropped.title to dropped.atBytes)
        updater.dismiss()
        assertEquals(UpdateState.Idle, updater.state)

        offered()
        updater.download()
        await { it is UpdateState.Failed }
        site.dropAt = null
        updater.download()
        await { it is UpdateState.Ready }
        updater.cancel()
        assertTrue(updater.state is UpdateState.Available)
        // A cancel mid-download wins over the transfer's later result, and leaves no file behind.
        updater.download()
        updater.cancel()
        Thread.sleep(400)
        waitFor { updater.dir.listFiles().orEmpty().isEmpty() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(updater.state is UpdateState.Available)
    }

    @Test fun refusesADownloadThatIsNotTheListedAppOrNotSignedByItsKey() {
        val apk = site.files.getValue("/app.apk")
        val other = site.files.getValue("/other.apk")
        site.files["/junk.apk"] = ByteArray(100)
        val refusals = listOf(
            site.manifest() to "The download isn't signed by Fruit Basket's key.",
            site.manifest(size = apk.size - 1L) to "The download is bigger than the update list says.",
            site.manifest(sha256 = UpdateSite.sha256(other)) to "The download doesn't match the checksum the site signed.",
            site.manifest(versionCode = 13) to "The download isn't the version the update list names.",
            // Each APK that reaches Android's parser has its own version, so its own file name: Robolectric
            // keeps what it read from a path.
            site.manifest(14, url = "${site.origin}/other.apk", sha256 = UpdateSite.sha256(other)) to "The download is a different app.",
            site.manifest(15, url = "${site.origin}/junk.apk", size = 100, sha256 = UpdateSite.sha256(ByteArray(100)))
                to "The download isn't an Android app.",
        )
        for ((list, reason) in refusals) {
            offered(list)
            updater.download()
            val failed = await { it is UpdateState.Failed } as UpdateState.Failed
            assertEquals(reason, "Update refused" to "$reason Nothing was installed.", failed.title to failed.message)
            UpdateSite.signInstalledAppLikeTheApk(app)
        }
    }
}
