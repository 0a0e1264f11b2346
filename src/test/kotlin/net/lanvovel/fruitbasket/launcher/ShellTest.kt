package net.lanvovel.fruitbasket.launcher

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import net.lanvovel.fruitbasket.storage.Prefs
import net.lanvovel.fruitbasket.update.UpdateSite
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Jobs 1, 2 and 14: the start, the tabs and back, the licences. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShellTest {
    /** The update site on this machine, offering a newer version. */
    private val site = UpdateSite()

    @get:Rule val app = App { site.publish(); site.pointAt(Prefs(RuntimeEnvironment.getApplication())) }

    @After fun closeSite() = site.close()

    @Test fun emptyLibraryStartsOnTheFirstRunScreen() {
        app.onNodeWithTag("firstRun").assertIsDisplayed()
        app.onNodeWithText("BUILT IN · 13").assertIsDisplayed()
        // A built-in fruit opens its own screen in the Library tab
        app.onNodeWithTag("firstRun.fruit.fig").performScrollTo().performClick()
        app.onNodeWithTag("fruitLibrary.fig").assertIsDisplayed()
    }

    @Test fun tabsWalkBackOnReTapAndSystemBackAndTheBasketTabShowsAPendingUpdate() {
        // The launch check finds the update and the Basket tab gets its dot
        app.waitUntil(10_000) { app.onAllNodesWithTag("tab.basket.dot", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithTag("tab.library.dot", useUnmergedTree = true).assertDoesNotExist()
        app.onNodeWithTag("tab.basket").performClick()
        app.onNodeWithTag("basket.fruit.kiwi").performScrollTo().performClick()
        app.onNodeWithTag("fruitLibrary.kiwi").assertIsDisplayed()
        // Re-tapping the tab walks it back to its root
        app.onNodeWithTag("tab.basket").performClick()
        app.onNodeWithTag("basket.search").assertIsDisplayed()
        app.onNodeWithTag("basket.fruit.kiwi").performScrollTo().performClick()
        app.back()
        app.onNodeWithTag("basket.search").assertIsDisplayed()

        app.onNodeWithTag("tab.settings").performClick()
        app.onNodeWithTag("settings.licences").performScrollTo().performClick()
        app.onNodeWithTag("licences").assertIsDisplayed()
        app.back()
        app.onNodeWithTag("settings").assertIsDisplayed()
        // Each tab keeps its own stack: the Library is still at its root
        app.onNodeWithTag("tab.library").performClick()
        app.onNodeWithTag("firstRun").assertIsDisplayed()

    }

    @Test fun licencesListTheAssetsSectionsAndOpenARow() {
        app.onNodeWithTag("tab.settings").performClick()
        app.onNodeWithTag("settings.licences").performScrollTo().performClick()
        app.onNodeWithText("LIBRARIES").assertIsDisplayed()
        app.onNodeWithTag("licences.open.libsodium").assertDoesNotExist()
        app.onNodeWithTag("licences.entry.libsodium").performClick()
        app.onNodeWithTag("licences.open.libsodium").assertIsDisplayed()
        app.onNodeWithTag("licences.back").performClick()
        app.onNodeWithTag("settings").assertIsDisplayed()
    }
}
