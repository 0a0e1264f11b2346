package net.lanvovel.fruitbasket.launcher

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import net.lanvovel.fruitbasket.core.Fruit

/**
 * Transient state shared by the tabs and the launcher-owned sheets
 * ([LauncherSheet]): the current tab, each tab's navigation stack, and which sheets are
 * presented.
 */
class LauncherUi {
    var tab: LauncherTab by mutableStateOf(LauncherTab.LIBRARY)

    /** Library-tab fruit stack: push via [pushFruit], pop on back. */
    val libraryStack: SnapshotStateList<Fruit> = mutableStateListOf()

    /** Basket-tab fruit stack, independent of the Library tab's. */
    val basketStack: SnapshotStateList<Fruit> = mutableStateListOf()

    var showingLicences: Boolean by mutableStateOf(false)

    /** Launcher-owned sheets, stacked in presentation order. */
    val sheets: SnapshotStateList<LauncherSheet> = mutableStateListOf()

    /** Requests a single-file import; does nothing until replaced. */
    var requestImport: () -> Unit = {}

    /** Requests a folder import; does nothing until replaced. */
    var requestFolderImport: () -> Unit = {}

    fun present(sheet: LauncherSheet) {
        sheets.add(sheet)
    }

    fun dismiss(sheet: LauncherSheet) {
        // remove() drops only the first equal entry, so a sheet presented twice stays listed once.
        sheets.remove(sheet)
    }

    fun dismissAll() {
        sheets.clear()
    }

    /** Pushes [fruit] onto the active tab's stack. */
    fun pushFruit(fruit: Fruit) {
        (if (tab == LauncherTab.BASKET) basketStack else libraryStack).add(fruit)
    }

    /** Dismisses every sheet, switches to the Library tab, and pushes [fruit] onto its stack. */
    fun openFruitLibrary(fruit: Fruit) {
        // Sheets are cleared first, so the next back() pops this fruit rather than a sheet.
        dismissAll()
        tab = LauncherTab.LIBRARY
        libraryStack.add(fruit)
    }

    /** Unwinds one level — a presented sheet, then the active tab's nav stack. Returns whether anything was unwound. */
    fun back(): Boolean {
        // Presented sheets are unwound before any tab stack, the most recently presented sheet
        // first.
        sheets.removeLastOrNull()?.let { return true }

        val stack = when (tab) {
            LauncherTab.LIBRARY -> libraryStack
            LauncherTab.BASKET -> basketStack
            // Settings has no fruit stack, so the licences page is its only back level.
            LauncherTab.SETTINGS -> {
                if (showingLicences) {
                    showingLicences = false
                    return true
                }
                return false
            }
        }

        // The root screen of a tab is never popped; false means back() unwound nothing.
        if (stack.isEmpty()) {
            return false
        }

        stack.removeAt(stack.lastIndex)

        return true
    }
}
