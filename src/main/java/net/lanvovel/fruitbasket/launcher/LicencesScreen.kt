/*
 * Shows the app's licence list: it reads licenses/notices.json from the app assets, parses it into
 * titled sections of rows, and lays them out in one lazy column under a header with a back row.
 * Only one row can be expanded at a time; its id is kept in saveable state and passed down to each
 * LicenceRow with a toggle. Debug builds add one more item for the test ROM credits.
 */
package net.lanvovel.fruitbasket.launcher

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import net.lanvovel.fruitbasket.BuildConfig
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.ui.Eyebrow
import net.lanvovel.fruitbasket.ui.Rule
import net.lanvovel.fruitbasket.ui.TokenText
import net.lanvovel.fruitbasket.ui.tag

/**
 * Credits for the test ROM sets, one entry per set with its licence and source notes, with entries
 * separated by " · ".
 */
internal const val TEST_ROMS =
    "rkessler/gba-tests (MIT, Robin Kessler) · " +
        "copperfield/AccuracyCoin (MIT, Dana Whitlow) · " +
        "dmg-acid2, cgb-acid2 (MIT, Lee Hartman) · " +
        "quietmoth INIDISP tests (MIT, Alex Brandt) · " +
        "Pear's hello.nds as pear-hello.nds (MIT, Jordan Vale; built with BlocksDS, " +
        "notices in test-roms/nds/NOTICE) · " +
        "Fig's hello.exe as fig-hello.exe and its test disc (MIT, Jordan Vale; built " +
        "with PSn00bSDK, whose libpsn00b is MPL-2.0, notices in test-roms/ps1/NOTICE) · " +
        "Coconut's hello.a26 as coconut-hello.a26 (MIT, Jordan Vale; no third-party code) · " +
        "Kiwi's hello.pce as kiwi-hello.pce (MIT, Jordan Vale; no third-party code) · " +
        "Cherry's hello.sms as cherry-hello.sms (MIT, Jordan Vale; no third-party code) · " +
        "Durian's test sets durian-hello.neo, durian-hello.zip and durian-helloc.zip " +
        "(MIT, Jordan Vale; no BIOS) · " +
        "Plum's plum-hello.md (MIT, Jordan Vale; no third-party code) · " +
        "Kumquat's hello.pbp as kumquat-hello.pbp (MIT, Jordan Vale; built with pspsdk " +
        "(BSD), newlib and libgcc, notices in test-roms/psp/kumquat-hello.NOTICE.txt) · " +
        "Starfruit's hello.z64 as starfruit-hello.z64 (MIT, Jordan Vale; built with " +
        "libdragon, released under the Unlicense)"

/** The licences screen. Its back row turns back to Settings. */
@Composable
fun LicencesScreen(ui: LauncherUi) {
    // The context is read here because remember's calculation block is not composable and cannot
    // read LocalContext itself.
    val context = LocalContext.current
    // With no keys, the asset is read and parsed only once while this screen stays in the
    // composition, not on every recomposition.
    val sections = remember {
        // Any failure, such as a missing asset or a throw from Notices.parse, gives an empty list,
        // so the screen then shows only the header and, in Debug, the test ROM item.
        runCatching {
            // use closes the reader even if readText throws.
            val notices = context.assets.open("licenses/notices.json")
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            Notices.parse(notices).sections()
        }.getOrDefault(emptyList())
    }
    // The single open row, keyed section/row key. rememberSaveable: survives rotation.
    var open by rememberSaveable { mutableStateOf<String?>(null) }

    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        modifier = Modifier.fillMaxSize().tag("licences"),
    ) {
        item(key = "header") {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The 44dp minimum height keeps the back target tappable even though the label is
                // one short line.
                Box(
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .clickable(role = Role.Button) { ui.showingLicences = false }
                        .tag("licences.back"),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    TokenText("‹ Settings", TypeScale.buttonS, Ink.ink)
                }
                TokenText("Licences", TypeScale.titleL, Ink.ink)
                TokenText(
                    "Everything inside Fruit Basket, with its licence. Tap one to read it in full.",
                    TypeScale.dataS,
                    Ink.muted,
                )
            }
        }
        // Section titles become item keys, so they must be unique across sections, and row keys
        // must be unique within a section, or LazyColumn rejects the duplicate keys.
        sections.forEach { section ->
            item(key = "section.${section.title}") {
                Eyebrow(
                    text = section.title,
                    modifier = Modifier.padding(top = 24.dp, bottom = 8.dp),
                )
            }
            // The item key and the open id share one format, for example section "Libraries" with
            // row key "okio" gives "Libraries/okio", so the same row key can appear in two
            // sections without clashing.
            items(section.rows, key = { "${section.title}/${it.key}" }) { row ->
                val id = "${section.title}/${row.key}"
                LicenceRow(
                    row = row,
                    isOpen = open == id,
                    toggle = { open = if (open == id) null else id },
                )
            }
        }
        // The test ROMs ship in Debug builds only, and so do their credits.
        if (BuildConfig.DEBUG) item(key = "testRoms", content = ComposableSingletonsLicencesScreenKt.testRomsItem)
    }
}

/**
 * Draws one licence row: a tappable title and licence line, the full details below it only when
 * isOpen, and a divider after both.
 */
@Composable
private fun LicenceRow(row: Notices.Row, isOpen: Boolean, toggle: () -> Unit) {
    Column {
        // clickable comes before padding, so the vertical padding is part of the tap area.
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 46.dp)
                .clickable(role = Role.Button, onClick = toggle)
                .padding(vertical = 8.dp)
                .tag("licences.entry.${row.key}"),
        ) {
            TokenText(row.title, TypeScale.ui, Ink.ink)
            TokenText(row.licence, TypeScale.dataS, Ink.muted)
        }
        if (isOpen) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier
                    .padding(bottom = 12.dp)
                    .tag("licences.open.${row.key}"),
            ) {
                // Facts first, then copyright and credit, then the licence texts and notices.
                TokenText(row.facts.joinToString("\n"), TypeScale.dataS, Ink.muted)
                if (row.copyright.isNotEmpty()) {
                    TokenText(
                        text = row.copyright.joinToString("\n"),
                        style = TypeScale.dataS,
                        color = Ink.ink,
                    )
                }
                // A row without a credit shows nothing here.
                row.credit?.let { TokenText(it, TypeScale.dataS, Ink.ink) }
                // Each licence text is passed through Notices.reflow before display.
                row.texts.forEach { body ->
                    TokenText(Notices.reflow(body), TypeScale.dataS, Ink.ink)
                }
                // Every notice gets its own "Notice" label, so two notices never run together as
                // one block.
                row.notices.forEach { body ->
                    Eyebrow("Notice")
                    TokenText(Notices.reflow(body), TypeScale.dataS, Ink.ink)
                }
            }
        }
        // The divider comes after the details, so an open row's text stays above the line.
        Rule()
    }
}
