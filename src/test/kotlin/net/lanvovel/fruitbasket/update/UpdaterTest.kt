/*
 * Tests Updater directly against an UpdateSite, on a plain Activity with installed version 11,
 * driving the main looper by hand through await. It covers when a launch check may run, download
 * progress and cancel, and each reason a downloaded APK is refused.
 */
package net.lanvovel.fruitbasket.update

import android.app.Activity
import android.os.Looper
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

/** Updater's rules under the jobs, built as MainActivity builds it, against the site on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ApkDigestShadow::class, ParsedSigningInfoShadow::class, InstallSessionShadow::class])
class UpdaterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val prefs = Prefs(activity)
    private val site = UpdateSite().also { it.pointAt(prefs) }
    /**
     * The last argument is the installed version code, 11, one below the default list's 12.
     */
    private val updater = Updater(activity, prefs, UpdateConfig.forBuild(false, prefs.debugUpdateUrl, prefs.debugUpdateKey), 11L)

    @After fun stop() = site.close()

    /** Runs the main looper a task at a time until [done] holds. */
    private fun await(done: (UpdateState) -> Boolean): UpdateState {
        val end = System.currentTimeMillis() + 10_000
        // Runs one queued main-looper task per pass, sleeping 2 ms when the queue is empty so
        // background threads can post. It fails after 10 s, naming the state it stuck at.
        while (!done(updater.state)) {
            check(System.currentTimeMillis() < end) { "stuck at ${updater.state}" }
            val looper = shadowOf(Looper.getMainLooper())
            if (looper.isIdle) Thread.sleep(2) else looper.runOneTask()
        }
        return updater.state
    }

    private fun offered(list: String = site.manifest()): UpdateManifest {
        site.publish(list)
        updater.check()
        // The cast fails if the check ends in anything but Available.
        return (await { it !is UpdateState.Checking } as UpdateState.Available).manifest
    }

    @Test fun launchChecksWaitADayAndForPlayToEnd() {
        site.publish()
        // While playing, no check starts.
        updater.checkOnLaunch(playing = true)
        // One minute short of a day since the last check, so the launch check still does nothing.
        prefs.lastUpdateCheck = System.currentTimeMillis() - Updater.DAY_MS + 60_000
        updater.checkOnLaunch(playing = false)
        assertEquals(UpdateState.Idle, updater.state)
        // Taking away that minute makes the gap a full day, so the check now runs.
        prefs.lastUpdateCheck -= 60_000
        updater.checkOnLaunch(playing = false)
        assertTrue(await { it !is UpdateState.Checking } is UpdateState.Available)
    }

    @Test fun downloadReportsProgressAndACancelOutrunsItsTransfer() {
        val manifest = offered()
        updater.download()
        // A state between 1 byte and one short of the full size falls in the 150 ms pause between
        // the site's two halves.
        await { it is UpdateState.Downloading && it.bytes in 1 until manifest.size }
        updater.cancel()
        // The transfer stops at its next read and its result is dropped; the partial file goes.
        val end = System.currentTimeMillis() + 10_000
        // The partial file is removed off the main thread, so this polls until the update folder
        // is empty.
        while (updater.dir.listFiles().orEmpty().isNotEmpty()) {
            check(System.currentTimeMillis() < end)
            Thread.sleep(2)
        }
        // Running the posted work shows the dropped transfer left the offer as it was.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(UpdateState.Available(manifest), updater.state)
    }

    @Test fun refusesADownloadThatIsNotTheListedAppOrNotSignedByItsKey() {
        val apk = site.files.getValue("/app.apk")
        val other = site.files.getValue("/other.apk")
        site.files["/junk.apk"] = ByteArray(100)
        // The installed app is not yet signed like app.apk, so the first, otherwise valid, list is
        // refused for its signer. The others fail on size, version, package and format.
        val refusals = listOf(
            site.manifest() to "The download isn't signed by Fruit Basket's key.",
            site.manifest(size = apk.size - 1L) to "The download is bigger than the update list says.",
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
            // From the second case on, the installed app carries app.apk's signing info, so only
            // the fault under test is left.
            UpdateSite.signInstalledAppLikeTheApk(RuntimeEnvironment.getApplication())
        }
    }
}
