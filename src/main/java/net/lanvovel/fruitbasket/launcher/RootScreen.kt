/*
 * Builds the launcher's root shell from LauncherUi state: the current tab picks a section, and
 * that section's stack top (or the licences flag in Settings) picks the screen drawn above the tab
 * bar. Open sheets in ui.sheets are drawn over the shell in list order, so later entries sit on
 * top, and the import toast and the launch-failure sheet come after them. The system back handler
 * and the tab bar's re-select both act on the same stacks, flag and sheet list. Launcher state
 * (updater, importMessage, failure) drives the notice dot, the toast and the failure sheet, and
 * setting those values to null is what removes them.
 */
package net.lanvovel.fruitbasket.launcher

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.ui.BottomMessage
import net.lanvovel.fruitbasket.ui.FbSheet
import net.lanvovel.fruitbasket.ui.PrimaryButton
import net.lanvovel.fruitbasket.ui.TokenText
import net.lanvovel.fruitbasket.ui.tag
import net.lanvovel.fruitbasket.ui.topRule

/** Root navigation shell: three sections holding push-stacks, layered sheets,
 *  a system back handler and one bottom tab bar. */
@Composable
fun RootScreen(launcher: GameLauncher, ui: LauncherUi) {
    // Back is handled while a sheet is open or the current section has
    // something to walk back from.
    val canWalkBack = when (ui.tab) {
        // Library and Basket can walk back only when their stack holds a pushed fruit. Settings
        // has no stack, so the licences flag alone decides.
        LauncherTab.LIBRARY -> ui.libraryStack.isNotEmpty()
        LauncherTab.BASKET -> ui.basketStack.isNotEmpty()
        LauncherTab.SETTINGS -> ui.showingLicences
    }
    // When disabled, the handler lets the back press pass on to the next handler instead of
    // consuming it. A press with nothing open and an empty stack is therefore not swallowed here.
    BackHandler(ui.sheets.isNotEmpty() || canWalkBack) { ui.back() }

    Box(Modifier.fillMaxSize().background(Ink.bg)) {
        Column(Modifier.fillMaxSize()) {
            // The weight gives the section every pixel the tab bar does not use. Only the top and
            // side insets are applied here because TabBar pads the bottom inset itself.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing
                            .only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
                    )
            ) {
                when (ui.tab) {
                    LauncherTab.LIBRARY -> {
                        // The last pushed fruit is the top of the stack. An empty stack shows the
                        // section's root screen.
                        val fruit = ui.libraryStack.lastOrNull()
                        // Both sections reuse FruitLibraryScreen for pushed fruits. They differ
                        // only in the string passed and in which stack they read, so each tab
                        // keeps its own history while the other is shown.
                        if (fruit != null) FruitLibraryScreen(fruit, "Library", launcher, ui)
                        else LibraryScreen(launcher, ui)
                    }
                    LauncherTab.BASKET -> {
                        val fruit = ui.basketStack.lastOrNull()
                        if (fruit != null) FruitLibraryScreen(fruit, "Basket", launcher, ui)
                        else BasketScreen(launcher, ui)
                    }
                    LauncherTab.SETTINGS -> {
                        if (ui.showingLicences) LicencesScreen(ui) else SettingsScreen(launcher, ui)
                    }
                }
            }

            // The Basket tab gets a dot only when the updater exists, has a state, and that state
            // holds an update. Any null along that chain leaves the set empty.
            TabBar(
                ui,
                // The update lives in Basket.
                attention = if (launcher.updater?.state?.update != null) setOf(LauncherTab.BASKET) else emptySet(),
            )
        }

        // Sheets overlay the whole shell.
        val navBarBottom = WindowInsets.safeDrawing
            .only(WindowInsetsSides.Bottom)
            .asPaddingValues()
            .calculateBottomPadding()
        // The loop reads a copy, so it walks a fixed list even if ui.sheets changes while sheets
        // are being composed.
        for (sheet in ui.sheets.toList()) {
            // The lambda captures this particular sheet, so dismissing removes this entry rather
            // than whichever sheet is on top.
            val close = { ui.dismiss(sheet) }
            when (sheet) {
                is LauncherSheet.GameDetails -> {
                    FbSheet(close, 690.dp, Modifier.tag("sheet.game"), navBarBottom = navBarBottom) {
                        GameSheet(sheet.game, launcher, ui, close)
                    }
                }
                LauncherSheet.Sort -> {
                    FbSheet(close, 520.dp, Modifier.tag("sheet.sort"), navBarBottom = navBarBottom) {
                        SortSheet(launcher, close)
                    }
                }
                is LauncherSheet.Remove -> {
                    // Every GameDetails entry for the removed game is dropped, matched by
                    // equality. For example, with GameDetails(A), GameDetails(B) and Remove(A)
                    // open, only GameDetails(B) is left by this step.
                    val after: () -> Unit = {
                        // Close any open detail sheet for the removed game.
                        ui.sheets.removeAll {
                            it is LauncherSheet.GameDetails && it.game == sheet.game
                        }
                    }
                    FbSheet(close, 320.dp, Modifier.tag("sheet.remove"), false, navBarBottom = navBarBottom) {
                        RemoveSheet(sheet.game, launcher, close, after)
                    }
                }
                is LauncherSheet.Saves -> {
                    // Loading a slot clears every sheet first and only then calls play. The game
                    // therefore starts with no launcher sheet still stacked above the shell.
                    FbSheet(close, 560.dp, Modifier.tag("sheet.saves"), tall = true, navBarBottom = navBarBottom) {
                        SavesSheet(
                            sheet.game,
                            launcher,
                            load = { slot ->
                                ui.dismissAll()
                                launcher.play(sheet.game, slot)
                            },
                        )
                    }
                }
                is LauncherSheet.GameSettings -> {
                    FbSheet(close, 560.dp, Modifier.tag("sheet.gameSettings"), navBarBottom = navBarBottom) {
                        GameSettingsSheet(sheet.game, launcher)
                    }
                }
            }
        }

        // Toasts draw over the tab bar — above it, not behind it.
        val importMessage = launcher.importMessage
        if (importMessage != null) {
            // The effect is keyed on the message, so a new message cancels the old timer and
            // starts a fresh three seconds. The equality check clears the toast only if that same
            // message is still showing when the wait ends.
            LaunchedEffect(importMessage) {
                delay(3_000)
                if (launcher.importMessage == importMessage) launcher.importMessage = null
            }
            BottomMessage(
                importMessage,
                Modifier.padding(bottom = 84.dp).tag("toast.import"),
            )
        }

        // Surfaced launch failures.
        val failure = launcher.failure
        // This sheet is declared last in the Box, so it draws above the other sheets and the
        // toast. Both dismissing it and tapping OK null launcher.failure, which drops it on the
        // next recomposition.
        if (failure != null) {
            FbSheet(onDismiss = { launcher.failure = null }, null, modifier = Modifier.tag("sheet.failure"), false, navBarBottom = navBarBottom) {
                Column(
                    Modifier.padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    TokenText("Can't open this game", TypeScale.titleM, Ink.ink)
                    TokenText(failure, TypeScale.body, Ink.muted)
                    PrimaryButton(
                        "OK",
                        onClick = { launcher.failure = null },
                        modifier = Modifier.tag("failure.ok"),
                    )
                }
            }
        }
    }
}

/** Bottom tab bar: label over an underline that is ink on the active tab.
 *  [attention] draws a seed-coloured notice dot on the listed tabs. */
@Composable
private fun TabBar(ui: LauncherUi, attention: Set<LauncherTab>) {
    // The row carries the bottom and side insets that the content box leaves out, so the bar sits
    // clear of the navigation area.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Ink.bg)
            .topRule(Ink.rule, 1f)
            .windowInsetsPadding(
                WindowInsets.safeDrawing
                    .only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal)
            )
            .padding(horizontal = 16.dp)
            .padding(top = 10.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // There is one equal-width cell per LauncherTab entry, in declaration order.
        for (tab in LauncherTab.entries) {
            val selected = ui.tab == tab
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .selectable(
                        selected = selected,
                        role = Role.Tab,
                        onClick = {
                            // Re-selecting the current tab walks that section
                            // back to its root.
                            if (selected) {
                                // The value of selected is the one computed when the cell was
                                // composed. Tapping Library while it shows two pushed fruits
                                // clears the stack back to LibraryScreen. Tapping Basket from
                                // Library only switches tabs and leaves both stacks intact.
                                when (tab) {
                                    LauncherTab.LIBRARY -> ui.libraryStack.clear()
                                    LauncherTab.BASKET -> ui.basketStack.clear()
                                    LauncherTab.SETTINGS -> ui.showingLicences = false
                                }
                            }
                            ui.tab = tab
                        },
                    )
                    .tag("tab.${tab.name.lowercase()}"),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TokenText(
                        tab.title, TypeScale.nav,
                        color = if (selected) Ink.ink else Ink.muted,
                    )
                    // The dot carries its own content description, so screen readers announce the
                    // notice even though it is only a coloured circle.
                    if (tab in attention) {
                        Box(
                            Modifier
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(Ink.seed)
                                .semantics { contentDescription = "Update ready" }
                                .tag("tab.${tab.name.lowercase()}.dot"),
                        )
                    }
                }
                // Inactive tabs keep a transparent underline of the same height. Every cell
                // therefore stays the same size, and the labels do not shift when the selection
                // moves.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(if (selected) Ink.ink else Color.Transparent)
                )
            }
        }
    }
}
