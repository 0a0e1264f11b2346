/*
 * Walks the Settings tab, tapping rows by tag or by visible text, then checks each value stored in
 * Prefs. A second test exports the PSP memory stick to a picked folder and imports a zip back. The
 * App rule seeds one save, GAME1/PARAM.SFO, under Kumquat/ms0/PSP/SAVEDATA before each test. So
 * the export holds exactly one file, and the import must add its save beside it without changing
 * it.
 */
package net.lanvovel.fruitbasket.launcher

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import net.lanvovel.fruitbasket.core.DmgPalette
import net.lanvovel.fruitbasket.core.PixelAspect
import net.lanvovel.fruitbasket.render.ScaleMode
import net.lanvovel.fruitbasket.theme.AppearancePreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 13: the settings rows, and the memory stick's export and import. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest {
    /**
     * A getter, so the path is built from filesDir on each use.
     */
    private val saves get() = File(filesDir, "Kumquat/ms0/PSP/SAVEDATA")

    @get:Rule val app = App { File(saves, "GAME1/PARAM.SFO").apply { parentFile!!.mkdirs(); writeText("one") } }

    private fun click(tag: String) = app.onNodeWithTag(tag).performScrollTo().performClick()
    /**
     * Waits up to ten seconds for any node with this text, since export and import report their
     * result asynchronously.
     */
    private fun shows(text: String) = app.waitUntil(10_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun clickText(text: String) = app.onNodeWithText(text).performScrollTo().performClick()

    @Test fun eachRowIsStored() {
        app.onNodeWithTag("tab.settings").performClick()
        // Night and Fill are picked by their visible labels, and onNodeWithText fails unless
        // exactly one node carries each label.
        clickText("Night")
        clickText("Fill")
        click("settings.haptics")
        // The opacity slider is set to 0.5 through the SetProgress semantics action rather than by
        // dragging.
        app.onNodeWithTag("settings.opacity").performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        click("settings.turboA")
        click("settings.turboB")
        clickText("Off")
        click("settings.palette.pocket")
        click("settings.aspect.tv")
        click("settings.hideWithController")
        click("settings.updates.auto")
        val p = app.prefs
        assertEquals(AppearancePreference.NIGHT, p.appearance)
        assertEquals(ScaleMode.FILL, p.defaultScaleMode)
        assertEquals(0.5f, p.controlOpacity, 0.01f)
        // The values are checked in this order: haptics, turbo A, turbo B, frame queue, hide with
        // controller, update check. Each is what the taps above leave, so turbo A is expected off
        // and turbo B on, though both were tapped.
        assertEquals(listOf(false, false, true, false, false, false),
            listOf(p.controlHaptics, p.turboA, p.turboB, p.frameQueue, p.hideControlsWithController, p.checkForUpdates))
        assertEquals(DmgPalette.POCKET, p.everyGamePalette)
        assertEquals(PixelAspect.TV, p.snesAspect)
    }

    @Test fun memoryStickExportsAndImports() {
        app.onNodeWithTag("tab.settings").performClick()
        click("settings.memstick.export")
        val out = folder("export")
        app.pick(out)
        shows("exported 1 file")
        // The export is named PSP memory stick.zip, and its single entry keeps the path from ms0
        // down.
        ZipFile(File(out, "PSP memory stick.zip")).use { assertEquals(listOf("ms0/PSP/SAVEDATA/GAME1/PARAM.SFO"), it.entries().toList().map { e -> e.name }) }

        // The import zip's entry starts at the game folder, with no ms0/PSP/SAVEDATA prefix, yet
        // it must land under SAVEDATA.
        val zip = ByteArrayOutputStream().also { b ->
            ZipOutputStream(b).use { it.putNextEntry(ZipEntry("GAME2/PARAM.SFO")); it.write("two".toByteArray()) }
        }.toByteArray()
        click("settings.memstick.import")
        app.pick(folder("import", "saves.zip" to zip))
        shows("imported 1 file")
        assertEquals("two", File(saves, "GAME2/PARAM.SFO").readText())
        // The seeded GAME1 save is left as it was.
        assertEquals("one", File(saves, "GAME1/PARAM.SFO").readText())
    }
}
