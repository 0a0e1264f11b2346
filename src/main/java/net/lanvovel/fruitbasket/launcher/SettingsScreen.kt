/*
 * Builds the launcher's Settings tab as one scrolling column of grouped rows that read and write
 * `launcher.prefs` directly. Each control gets its current value from a preference and writes back
 * through a lambda remembered per `prefs`, so tapping a control changes the stored setting at
 * once. The Storage group sums the bytes under the store's root and hands the PSP memory stick to
 * `MemstickRows`. That function runs export and import on background threads and posts each result
 * back to the main looper. `CheckNowRow` turns the updater's state into a status line and either
 * starts a check or opens the Basket, while `Group` and `Value` give every section the same
 * layout.
 */
package net.lanvovel.fruitbasket.launcher

import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.text.format.Formatter
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.io.IOException
import net.lanvovel.fruitbasket.BuildConfig
import net.lanvovel.fruitbasket.core.DmgPalette
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.core.PixelAspect
import net.lanvovel.fruitbasket.library.counted
import net.lanvovel.fruitbasket.render.ScaleMode
import net.lanvovel.fruitbasket.storage.Memstick
import net.lanvovel.fruitbasket.theme.AppearancePreference
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.ui.Eyebrow
import net.lanvovel.fruitbasket.ui.GlyphIcon
import net.lanvovel.fruitbasket.ui.Glyph
import net.lanvovel.fruitbasket.ui.LinkButton
import net.lanvovel.fruitbasket.ui.PaletteSwatch
import net.lanvovel.fruitbasket.ui.RadioRow
import net.lanvovel.fruitbasket.ui.Rule
import net.lanvovel.fruitbasket.ui.SegmentedControl
import net.lanvovel.fruitbasket.ui.TokenText
import net.lanvovel.fruitbasket.ui.ToggleRow
import net.lanvovel.fruitbasket.ui.bottomRule
import net.lanvovel.fruitbasket.ui.tag
import net.lanvovel.fruitbasket.update.UpdateRules
import net.lanvovel.fruitbasket.update.UpdateState
import net.lanvovel.fruitbasket.update.Updater

/** The Settings tab: one scrolling column of groups. */
@Composable
fun SettingsScreen(launcher: GameLauncher, ui: LauncherUi) {
    val prefs = launcher.prefs
    // Re-read after a preference changes, so a chosen value shows straight away.
    prefs.version

    // Groups sit 28dp apart, and the whole page scrolls as one, so every group below is laid out
    // even when off screen.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).tag("settings"),
        verticalArrangement = Arrangement.spacedBy(28.dp)
    ) {
        // Page title above a heavy rule running the full width.
        TokenText("Settings", TypeScale.titleL, Ink.ink,
            Modifier.fillMaxWidth().bottomRule(Ink.ink, 3f).padding(bottom = 15.dp))

        // Each callback here is wrapped in `remember(prefs)`, so recompositions hand the control
        // the same lambda instance until the `prefs` object itself changes.
        Group("Appearance") {
            // One segment per appearance choice.
            SegmentedControl(
                options = AppearancePreference.entries.map { it to it.title },
                selected = prefs.appearance,
                onSelect = remember(prefs) { { a: AppearancePreference -> prefs.appearance = a } },
                modifier = Modifier.tag("settings.appearance")
            )
        }

        Group("Play") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label's weight takes all the spare width, which pushes the segmented control
                // to the row's right edge.
                TokenText("Screen", TypeScale.ui, Ink.ink, Modifier.weight(1f))
                // A compact two-up — *Integer · Fill* — capped in width beside its label.
                SegmentedControl(
                    options = listOf(ScaleMode.INTEGER to "Integer", ScaleMode.FILL to "Fill"),
                    selected = prefs.defaultScaleMode,
                    onSelect = remember(prefs) { { m: ScaleMode -> prefs.defaultScaleMode = m } },
                    modifier = Modifier.widthIn(max = 200.dp).tag("settings.screen"),
                    36f
                )
            }
            Rule()
            ToggleRow(
                label = "Haptics on touch controls",
                value = prefs.controlHaptics,
                onChange = remember(prefs) { { v: Boolean -> prefs.controlHaptics = v } },
                Modifier.tag("settings.haptics")
            )
            Rule()
            // A width-capped slider beside its label.
            Row(
                Modifier.heightIn(min = 46.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TokenText("Touch-control opacity", TypeScale.ui, Ink.ink, Modifier.weight(1f))
                // The slider only produces values from 0.3 to 1, so touch controls can't be set
                // fully transparent from here; each drag step writes straight into
                // `prefs.controlOpacity`.
                Slider(
                    value = prefs.controlOpacity,
                    onValueChange = remember(prefs) { { v: Float -> prefs.controlOpacity = v } },
                    modifier = Modifier.widthIn(max = 160.dp).tag("settings.opacity"),
                    valueRange = 0.3f..1f,
                    colors = SliderDefaults.colors(thumbColor = Ink.ink, activeTrackColor = Ink.ink, inactiveTrackColor = Ink.rule)
                )
            }
            Rule()
            ToggleRow(
                label = "Turbo A on (Crabapple)",
                value = prefs.turboA,
                onChange = remember(prefs) { { v: Boolean -> prefs.turboA = v } },
                Modifier.tag("settings.turboA")
            )
            Rule()
            ToggleRow(
                label = "Turbo B on (Crabapple)",
                value = prefs.turboB,
                onChange = remember(prefs) { { v: Boolean -> prefs.turboB = v } },
                Modifier.tag("settings.turboB")
            )
            Rule()
            Row(verticalAlignment = Alignment.CenterVertically) {
                TokenText("Frame queue", TypeScale.ui, Ink.ink, Modifier.weight(1f))
                // The options map the Boolean preference onto two segments: `true` shows as "2"
                // and `false` as "Off".
                SegmentedControl(
                    options = listOf(true to "2", false to "Off"),
                    selected = prefs.frameQueue,
                    onSelect = remember(prefs) { { v: Boolean -> prefs.frameQueue = v } },
                    modifier = Modifier.widthIn(max = 160.dp).tag("settings.frameQueue"),
                    36f
                )
            }
            // The trade-off in plain terms.
            TokenText(
                "Kumquat and Starfruit run two frames ahead of the screen so heavy scenes " +
                    "don't stutter. Off lowers input lag.",
                TypeScale.dataS, Ink.muted,
                Modifier.padding(top = 8.dp).tag("settings.frameQueue.footer")
            )
        }

        // The palette for every Game Boy game; the footer says which games keep their own.
        Group("Game Boy palette (Olive)",
            footer = "Four shades for every Game Boy game. Game Boy Color games keep their own " +
                "colours. A game can have its own palette from Pause.") {
            // There is one radio row per palette entry, selected when it equals
            // `prefs.everyGamePalette`, and each row's lambda is keyed on both `prefs` and its own
            // palette. A rule follows every row, including the last.
            for (p in DmgPalette.entries) {
                RadioRow(p.title,
                    selected = prefs.everyGamePalette == p,
                    onClick = remember(prefs, p) { { prefs.everyGamePalette = p } },
                    Modifier.tag("settings.palette.${p.id}"),
                    supporting = p.blurb) { PaletteSwatch(p, Modifier.size(64.dp, 20.dp)) }
                Rule()
            }
        }

        // The Super Nintendo's pixel aspect; a game can have its own from Pause.
        Group("Super Nintendo aspect (Mulberry)",
            footer = "8:7 shows every pixel square. 4:3 · TV stretches the picture by " +
                "8/7, the shape it had on a television. Pause changes it too.") {
            // This works like the palette list: one row per aspect, selected by equality with
            // `prefs.snesAspect`.
            for (a in PixelAspect.entries) {
                RadioRow(a.settingsTitle,
                    selected = prefs.snesAspect == a,
                    onClick = remember(prefs, a) { { prefs.snesAspect = a } },
                    Modifier.tag("settings.aspect.${a.id}"))
                Rule()
            }
        }

        Group("Controllers") {
            ToggleRow(
                label = "Hide touch controls when a controller connects",
                value = prefs.hideControlsWithController,
                onChange = remember(prefs) { { v: Boolean -> prefs.hideControlsWithController = v } },
                Modifier.tag("settings.hideWithController")
            )
        }

        Group(
            "Storage",
            "Games, saves and states live inside Fruit Basket's own storage. Add games with " +
                "Add your games or Add games…; they're copied in. " +
                "PSP games save to one memory stick shared by every PSP game: Export saves it " +
                "as a zip (ms0/PSP/SAVEDATA, as on a PSP); Import adds a stick zip, or a zip of " +
                "save folders, replacing saves with the same name."
        ) {
            val context = LocalContext.current
            // The total walks every file under the store's root and adds up their lengths, so an
            // empty root gives 0. The sum is cached and walked again only when `launcher.games` or
            // `launcher.indexVersion` changes, and the walk runs during composition.
            val total = remember(launcher.games, launcher.indexVersion) {
                launcher.store.root.walkTopDown().filter { it.isFile }.sumOf { it.length() }
            }
            // This shows the size of the in-memory games list, not a count of files on disk.
            Value("Games", "${launcher.games.size}")
            Rule()
            // `formatShortFileSize` turns the byte total into a short, locale-formatted size
            // string for this context.
            Value("Space used", Formatter.formatShortFileSize(context, total))
            Rule()
            MemstickRows(launcher)
        }

        Group("About") {
            // The app's own version, beside each core's.
            Value("Fruit Basket", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            // The updater's rows, unless the build has none.
            launcher.updater?.let { updater ->
                Rule()
                // The automatic-check toggle only exists when the build has an updater; it just
                // stores `prefs.checkForUpdates`.
                ToggleRow(
                    label = "Check for updates",
                    value = prefs.checkForUpdates,
                    onChange = remember(prefs) { { v: Boolean -> prefs.checkForUpdates = v } },
                    Modifier.tag("settings.updates.auto")
                )
                Rule()
                // The last-check time is read from preferences here and passed down, so
                // `CheckNowRow` never touches `prefs` itself.
                val lastCheck = prefs.lastUpdateCheck
                // The Basket callback is remembered per `ui` and only switches the tab;
                // `CheckNowRow` calls it once an update has been found.
                CheckNowRow(updater, lastCheck, openBasket = remember(ui) {
                    { ui.tab = LauncherTab.BASKET }
                })
                // `substringAfter("://")` drops the scheme from `UpdateRules.ORIGIN` to name the
                // host; if the origin had no "://", the whole string would show unchanged.
                TokenText(
                    "With Check for updates on, Fruit Basket asks " +
                        "${UpdateRules.ORIGIN.substringAfter("://")} once a day, when " +
                        "it opens and never during a game, whether a newer version is out. " +
                        "That check, and downloading an update you choose, are why it has " +
                        "Android's Internet permission, the one permission it asks for. " +
                        "Nothing about you or your games is sent. Updates are signed and " +
                        "checked before Android installs them, and the first one needs your OK to install apps.",
                    TypeScale.dataS, Ink.muted,
                    Modifier.padding(top = 8.dp, bottom = 12.dp).tag("settings.updates.footer")
                )
            }
            // Each core's version row is preceded by a rule, which also separates the first core
            // from the app row or the updater's footer above it.
            for (fruit in Fruit.entries) {
                Rule()
                Value("${fruit.title} core", fruit.coreVersion)
            }
            Rule()
            // A row the same height as the version rows above.
            Row(
                Modifier.fillMaxWidth().heightIn(min = 46.dp)
                    .clickable(role = Role.Button, onClick = remember(ui) { { ui.showingLicences = true } })
                    .tag("settings.licences"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tapping anywhere in the row sets `ui.showingLicences`; the label's weight keeps
                // the chevron at the right edge.
                TokenText("Licences", TypeScale.ui, Ink.ink, Modifier.weight(1f))
                GlyphIcon(Glyph.CHEVRON, Ink.muted, size = 14.dp)
            }
        }
    }
}

/**
 * The PSP memory stick's rows: how many saves are on it, export the whole stick as one zip,
 * and import a zip of saves. Both go through the system file picker.
 */
@Composable
private fun MemstickRows(launcher: GameLauncher) {
    // The context is captured here for the content resolver, which the background threads use
    // later.
    val context = LocalContext.current
    // One `Memstick` is built per store and reused across recompositions.
    val memstick = remember(launcher.store) {
        Memstick(launcher.store.memstickFolder)
    }
    // Shown in place of the save count while exporting or importing, and after.
    var note by remember { mutableStateOf<String?>(null) }
    // The save count is read once, when this first composes, and refreshed only after an import
    // finishes, whether or not it succeeded.
    var saves by remember { mutableStateOf(memstick.saveCount()) }

    // The system picker creates a zip document, and the callback gets null when the user cancels,
    // in which case nothing happens.
    val exporter = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        if (uri != null) {
            note = "exporting…"
            // Off the main thread, the result back on it.
            Thread {
                val message = try {
                    // If the resolver can't open an output stream, the count falls back to -1 and
                    // the note reads "couldn't export". `use` closes the stream after `export`
                    // returns or throws.
                    val count = context.contentResolver.openOutputStream(uri)
                        ?.use { memstick.export(it) } ?: -1
                    // Any non-negative count counts as success, including zero.
                    if (count >= 0) "exported ${counted(count, "file")}" else "couldn't export"
                } catch (e: Exception) {
                    // Any exception ends as the same "couldn't export" note, with only the
                    // exception's text logged.
                    Log.e("FruitBasket", "exporting the memory stick: $e")
                    "couldn't export"
                }
                // The note is compose state, so the result is posted to the main looper rather
                // than written from the worker thread.
                Handler(Looper.getMainLooper()).post { note = message }
            }.start()
        }
    }
    val importer = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            // Import is refused whenever `launcher.playing` is non-null, and the note asks the
            // user to quit first. Export has no such check.
            if (launcher.playing != null) {
                note = "quit the game first"
            } else {
                note = "importing…"
                Thread {
                    val message = try {
                        // `import` is handed a lambda that opens the picked document. A null
                        // stream becomes an `IOException`, which the catch below turns into
                        // "couldn't import".
                        val n = memstick.import {
                            context.contentResolver.openInputStream(uri)
                                ?: throw IOException("can't open")
                        }
                        // A zip that yields zero saves gets its own note rather than a count.
                        if (n == 0) "no saves in that zip" else "imported ${counted(n, "file")}"
                    } catch (e: Exception) {
                        Log.e("FruitBasket", "importing a memory stick: $e")
                        "couldn't import"
                    }
                    // Both the note and the recounted saves are written on the main thread, so the
                    // row reflects the stick after every import attempt.
                    Handler(Looper.getMainLooper()).post {
                        note = message
                        saves = memstick.saveCount()
                    }
                }.start()
            }
        }
    }

    // Once any export or import has set `note`, it replaces the save count for as long as this row
    // stays composed.
    Value("PSP memory stick", note ?: counted(saves, "save"))
    Rule()
    Row(Modifier.fillMaxWidth().heightIn(min = 46.dp), verticalAlignment = Alignment.CenterVertically) {
        LinkButton("Export memory stick…",
            onClick = remember(exporter) { { exporter.launch("PSP memory stick.zip") } },
            modifier = Modifier.tag("settings.memstick.export"))
        // This empty weighted box pushes the Import button to the row's right edge.
        Box(Modifier.weight(1f))
        // Passing both MIME types lets the picker offer zips that a provider labels as generic
        // binary.
        LinkButton("Import…",
            onClick = remember(importer) {
                // Offer both MIME types a zip may carry.
                { importer.launch(arrayOf("application/zip", "application/octet-stream")) }
            },
            modifier = Modifier.tag("settings.memstick.import"))
    }
}

/**
 * *Check now*: its subtitle says what the updater last learned; once it has found an update,
 * tapping opens the Basket instead of checking again.
 */
@Composable
private fun CheckNowRow(
    updater: Updater,
    lastCheck: Long,
    openBasket: () -> Unit
) {
    // The `update` field is read from the state whatever its kind, so a found update can show
    // alongside any state.
    val state = updater.state
    val pending = state.update
    // Order decides the text: a pending update beats every state, and the stored time is used only
    // when the state is none of the three named ones. A time of 0 reads "never checked". Otherwise
    // a check five minutes ago reads "checked 5 minutes ago": the span rounds to whole minutes,
    // and the whole string is lowercased.
    val status = when {
        // Found: the row leads to the Basket.
        pending != null -> "${pending.versionName} ready · Basket"
        state is UpdateState.Checking -> "checking…"
        state is UpdateState.UpToDate -> "up to date"
        state is UpdateState.CheckFailed -> "couldn't check"
        lastCheck == 0L -> "never checked"
        else -> ("checked " + DateUtils.getRelativeTimeSpanString(
            lastCheck, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS
        )).lowercase()
    }
    // The row is disabled while a check is running, so a second tap can't start another check.
    // Keying the tap lambda on `pending` means it switches to opening the Basket as soon as an
    // update is found.
    Column(
        Modifier.fillMaxWidth().heightIn(min = 46.dp)
            .clickable(
                enabled = state !is UpdateState.Checking,
                role = Role.Button,
                onClick = remember(pending, openBasket, updater) {
                    { if (pending != null) openBasket() else updater.check() }
                }
            )
            .tag("settings.updates.check"),
        verticalArrangement = Arrangement.Center
    ) {
        Row(Modifier.heightIn(min = 46.dp), verticalAlignment = Alignment.CenterVertically) {
            TokenText("Check now", TypeScale.ui, Ink.ink, Modifier.weight(1f))
            // The status takes the seed colour only while an update is waiting, and is muted
            // otherwise.
            TokenText(
                status, TypeScale.data, if (pending != null) Ink.seed else Ink.muted,
                Modifier.tag("settings.updates.status")
            )
        }
        // The failure's own words, under the row.
        if (state is UpdateState.CheckFailed) {
            // Inside this branch the state is smart-cast to `CheckFailed`, so its message can be
            // read directly.
            TokenText(
                state.message,
                TypeScale.dataS, Ink.muted,
                Modifier.padding(bottom = 8.dp).tag("settings.updates.error")
            )
        }
    }
}

/** A labelled group of rows: label above, rows inside, an optional footer below. */
@Composable
private fun Group(title: String, footer: String? = null, content: @Composable () -> Unit) {
    // The title, the rows and the optional footer are spaced 8dp apart, and the rows share one
    // inner column with no spacing of their own.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Eyebrow(title)
        Column { content() }
        // The footer is drawn only when one is given, so groups without one end at their last row.
        if (footer != null) TokenText(footer, TypeScale.dataS, Ink.muted)
    }
}

/**
 * Lays out one read-only label and value pair at the same 46dp minimum height as the other rows,
 * with the value in muted text at the right edge.
 */
@Composable
private fun Value(label: String, value: String) {
    Row(Modifier.fillMaxWidth().heightIn(min = 46.dp), verticalAlignment = Alignment.CenterVertically) {
        TokenText(label, TypeScale.ui, Ink.ink, Modifier.weight(1f))
        TokenText(value, TypeScale.data, Ink.muted)
    }
}
