/*
 * Drives MainActivity through its Compose test tags against an UpdateSite on 127.0.0.1. The rule
 * at order 0 publishes the offer and points Prefs at the site before the rule at order 1 starts
 * the activity, so the launch check finds it. One test covers the offer, a dropped and a
 * mismatched download, and each answer Check now can report. The other downloads, passes the
 * permission steps and answers install sessions that InstallSessionShadow holds.
 */
package net.lanvovel.fruitbasket.update

import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import net.lanvovel.fruitbasket.MainActivity
import net.lanvovel.fruitbasket.storage.Prefs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 23 and 24 from MainActivity: the launch check, Settings' Check now and the Basket's update card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ApkDigestShadow::class, ParsedSigningInfoShadow::class, InstallSessionShadow::class])
class UpdateJobsTest {
    /**
     * One site per test, closed in the rule's after.
     */
    private val site = UpdateSite()

    /** Before MainActivity starts: the site offers 0.9.0 (12) over the installed 11, signed like it. */
    @get:Rule(order = 0) val served = object : ExternalResource() {
        override fun before() {
            val context = RuntimeEnvironment.getApplication()
            site.publish()
            site.pointAt(Prefs(context))
            // Gives the installed app app.apk's signing info, so a download signed by that key
            // passes the signer check.
            UpdateSite.signInstalledAppLikeTheApk(context)
        }
        override fun after() = site.close()
    }

    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    /**
     * Searches the unmerged tree, so tags on nodes inside merged ones, such as a button's text,
     * are found.
     */
    private fun shown(tag: String) = app.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(tag: String) = app.waitUntil(10_000) { shown(tag) }
    /**
     * Tabs are clicked as found; other nodes are scrolled into view first, so targets below the
     * visible area can be clicked.
     */
    private fun click(tag: String) = app.onNodeWithTag(tag).apply { if (!tag.startsWith("tab.")) performScrollTo() }.performClick()
    /**
     * Polls for up to 10 s; assertTextEquals throws while the node is missing or its text differs,
     * which runCatching turns into false.
     */
    private fun waitForText(tag: String, text: String) = app.waitUntil(10_000) {
        runCatching { app.onNodeWithTag(tag, useUnmergedTree = true).assertTextEquals(text) }.isSuccess
    }

    @Test fun launchCheckOffersTheUpdateAndCheckNowShowsWhatTheSiteSays() {
        // Found at launch: the Basket tab's dot and the card; Check now then leads to the Basket.
        waitFor("tab.basket.dot")
        click("tab.settings")
        // Settings already shows the offer the launch check found.
        app.onNodeWithTag("settings.updates.status", useUnmergedTree = true).assertTextEquals("0.9.0 ready · Basket")
        click("settings.updates.check")
        waitForText("update.status", "update ready · 0.9.0 · 8.3 kB")

        // A dropped download offers Try again; a download that isn't what the list signed is refused.
        site.dropAt = 83
        click("update.start")
        waitForText("update.status", "0.9.0 · at 1%")
        app.onNodeWithTag("update.title", useUnmergedTree = true).assertTextEquals("DOWNLOAD STOPPED")
        site.dropAt = null
        // Serving other.apk's bytes at app.apk's path gives a SHA-256 that differs from the one
        // the list names.
        site.files["/app.apk"] = site.files.getValue("/other.apk")
        click("update.retry")
        waitForText("update.title", "UPDATE REFUSED")
        app.onNodeWithTag("update.message", useUnmergedTree = true)
            .assertTextEquals("The download doesn't match the checksum the site signed. Nothing was installed.")
        click("update.dismiss")
        app.onNodeWithTag("update.card").assertDoesNotExist()
        app.onNodeWithTag("tab.basket.dot", useUnmergedTree = true).assertDoesNotExist()

        // Check now: each list the rules refuse, one already current, and a site that can't be reached.
        click("tab.settings")
        // The host with its port, without the scheme, as the error messages name it.
        val host = site.origin.substringAfter("://")
        // Each pair changes what the site serves and gives the error expected, with null meaning
        // up to date. The cases run in order, each starting from the site the previous one left.
        // Closing the site must stay last, since nothing reopens the server.
        val answers = listOf(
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
            { site.publish(site.manifest(versionCode = 11)) } to null,
            { site.close() } to "Couldn't reach $host.",
        )
        // Each case clicks Check now, then waits for the short status and reads the detailed
        // reason.
        for ((serve, reason) in answers) {
            serve()
            click("settings.updates.check")
            waitForText("settings.updates.status", if (reason == null) "up to date" else "couldn't check")
            if (reason != null) app.onNodeWithTag("settings.updates.error", useUnmergedTree = true).assertTextEquals(reason)
        }
    }

    /**
     * The download goes through, is verified, waits on the unknown-sources permission, then meets
     * each answer Android can give an install session.
     */
    @Test fun updateDownloadsVerifiesAndInstallsThroughThePermissionSteps() {
        waitFor("tab.basket.dot")
        click("tab.basket")
        click("update.start")
        // The site's two-part send of the APK keeps the download in progress long enough to see
        // this node.
        app.onNodeWithTag("update.progress").assertExists()
        waitFor("update.install")
        app.onNodeWithTag("update.status", useUnmergedTree = true).assertTextEquals("verified · ready to install 0.9.0")

        // No permission yet: the steps, Open settings, and the install carries on once back with it.
        click("update.install")
        waitFor("update.permission")
        click("update.openSettings")
        val settings = shadowOf(app.activity).nextStartedActivity
        // Open settings must start the unknown-sources screen for this package.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:${app.activity.packageName}", settings.action to settings.dataString)
        // The permission is granted while the app is away, as the user would grant it in Settings.
        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(true)
        // Cleared before the install resumes: its worker can commit before the status shows.
        val sessions = InstallSessionShadow.committed.apply { clear() }
        // Going to STARTED and back to RESUMED stands for returning from Settings, which lets the
        // install carry on.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitForText("update.status", "installing 0.9.0")

        // Android's answers: ask the user (who declines), fail, succeed.
        fun answer(session: Int, status: Int, extras: Intent.() -> Unit = {}) {
            app.waitUntil(10_000) { sessions.size >= session }
            sessions[session - 1].sendIntent(app.activity, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras), null, null)
            app.waitForIdle()
        }
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // The pending-user-action answer carries a confirm intent, which the app must start.
        answer(1, PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(app.activity).nextStartedActivity.action)
        // The user declining comes back as aborted on the same session 1.
        answer(1, PackageInstaller.STATUS_FAILURE_ABORTED)
        click("update.install")
        // Each Install opens a new session, so this is session 2; Android's message appears in
        // parentheses in the failure text.
        answer(2, PackageInstaller.STATUS_FAILURE_STORAGE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no room") }
        app.onNodeWithTag("update.message", useUnmergedTree = true)
            .assertTextEquals("Android didn't install it (no room). Fruit Basket hasn't changed.")

        // Try again, then Cancel from Ready goes back to the offer; the next install succeeds.
        click("update.retry")
        waitFor("update.install")
        click("update.cancel")
        click("update.start")
        waitFor("update.install")
        click("update.install")
        answer(3, PackageInstaller.STATUS_SUCCESS)
        // A successful install removes both the card and the tab's dot.
        app.onNodeWithTag("update.card").assertDoesNotExist()
        app.onNodeWithTag("tab.basket.dot", useUnmergedTree = true).assertDoesNotExist()
    }
}
