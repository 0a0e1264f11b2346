/*
 * Draws the updater's card from the current `Updater.state`. It returns early, drawing nothing,
 * when the state carries no manifest. Otherwise it branches on the state subtype: `Available`
 * lists the notes and offers Update, and `Failed` shows the message with retry and dismiss. Every
 * other state gets a progress bar, a download/verify/install checklist and actions that fit that
 * state. Each button passes a remembered reference to an `Updater` method (`download`, `dismiss`,
 * `install`, `cancel`, `openInstallPermission`), so the same function object is reused while the
 * updater instance stays the same. `statusLine`, `Step` and `PermissionSteps` each build one part
 * of the card.
 */
package net.lanvovel.fruitbasket.launcher

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import net.lanvovel.fruitbasket.BuildConfig
import net.lanvovel.fruitbasket.R
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.ui.Glyph
import net.lanvovel.fruitbasket.ui.GlyphIcon
import net.lanvovel.fruitbasket.ui.LinkButton
import net.lanvovel.fruitbasket.ui.PrimaryButton
import net.lanvovel.fruitbasket.ui.SecondaryButton
import net.lanvovel.fruitbasket.ui.TokenText
import net.lanvovel.fruitbasket.ui.tag
import net.lanvovel.fruitbasket.update.UpdateManifest
import net.lanvovel.fruitbasket.update.UpdateRules
import net.lanvovel.fruitbasket.update.UpdateState
import net.lanvovel.fruitbasket.update.Updater

/**
 * Card for the in-app updater: shows the pending update, its progress through
 * download, signature check and install, and the actions for the current
 * state. Draws nothing when there is no update.
 */
@Composable
fun UpdateCard(updater: Updater, modifier: Modifier = Modifier) {
    val state = updater.state
    // With no manifest in the state the composable emits nothing at all, and every later branch
    // can rely on `manifest` being non-null.
    val manifest = state.update ?: return

    val context = LocalContext.current
    // Keyed on the context, so `statusLine` receives the same size formatter across recompositions
    // until the context changes.
    val size = remember(context) { { bytes: Long -> formatSize(context, bytes) } }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Ink.panel)
            .border(2.dp, Ink.ink)
            .padding(12.dp)
            .tag("update.card"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: app mark, version and status.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // App mark on a light ground.
                Image(
                    painter = painterResource(R.drawable.ic_launcher_foreground),
                    contentDescription = null,
                    modifier = Modifier.size(56.dp).background(Color(0xFFF4EFE3)),
                )
                // `fill = false` lets the text column take up to the leftover width without being
                // stretched to fill it.
                Column(
                    Modifier.weight(1f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Shows the installed version from `BuildConfig` next to the manifest's target
                    // version.
                    TokenText(
                        "The app  ${BuildConfig.VERSION_NAME} → ${manifest.versionName}",
                        TypeScale.cardNumber,
                        Ink.seed,
                    )
                    // A failure puts its own title in the title slot, in the seed colour. Both
                    // branches use the same `update.title` tag, so the slot can be found in either
                    // case.
                    if (state is UpdateState.Failed) {
                        TokenText(
                            state.title,
                            TypeScale.nameM,
                            Ink.seed,
                            modifier = Modifier.tag("update.title"),
                        )
                    } else {
                        TokenText(
                            "Fruit Basket",
                            TypeScale.nameM,
                            Ink.ink,
                            modifier = Modifier.tag("update.title"),
                        )
                    }
                    TokenText(
                        statusLine(state, manifest, size),
                        TypeScale.dataS,
                        Ink.muted,
                        modifier = Modifier.tag("update.status"),
                    )
                }
            }
            // Dot marks an update that waits on the user.
            if (state is UpdateState.Available || state is UpdateState.Failed) {
                // Aligned to the top end of the header box, so it sits over the corner of the row.
                // The content description lets screen readers announce the dot.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(Ink.seed)
                        .semantics { contentDescription = "Needs attention" },
                )
            }
        }

        // Only `Available` and `Failed` have their own branches. `Downloading`, `Verifying`,
        // `Ready`, `NeedsPermission`, `Installing` and any other subtype fall to `else`.
        when (state) {
            is UpdateState.Available -> {
                // Release notes, one line each, blank lines skipped.
                if (manifest.notes.isNotBlank()) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // `lines()` splits on `\n`, `\r\n` or `\r`. For example, "Faster
                        // start\n\nFixes" gives two bulleted rows, because the empty line is
                        // dropped.
                        manifest.notes.lines().filter { it.isNotBlank() }.forEach { line ->
                            TokenText("· $line", TypeScale.bodyS, Ink.ink)
                        }
                    }
                }
                // Update, plus a link to the release notes when the manifest has one.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Starts the download from the `Available` state. The retry button in `Failed`
                    // calls the same `download`.
                    PrimaryButton(
                        "Update",
                        onClick = remember(updater) { updater::download },
                        modifier = Modifier.tag("update.start"),
                        minHeightDp = 48f,
                        false,
                    )
                    // The handler is read here, during composition, because a composition local
                    // cannot be read inside the `onClick` lambda.
                    val uriHandler = LocalUriHandler.current
                    if (manifest.notesUrl != null) {
                        LinkButton(
                            "What's new",
                            onClick = {
                                // Opening the link may fail; that is ignored.
                                runCatching { uriHandler.openUri(manifest.notesUrl) }
                            },
                            modifier = Modifier.tag("update.notes"),
                        )
                    }
                }
                TokenText(
                    "Your games and saves are not touched.",
                    TypeScale.bodyS,
                    Ink.muted,
                )
            }

            is UpdateState.Failed -> {
                // The failure's message body comes from the state. Its title appears in the header
                // above.
                TokenText(
                    state.message,
                    TypeScale.body,
                    Ink.ink,
                    modifier = Modifier.tag("update.message"),
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PrimaryButton(
                        "Try again",
                        onClick = remember(updater) { updater::download },
                        modifier = Modifier.tag("update.retry"),
                        minHeightDp = 48f,
                        false,
                    )
                    // Dismissing goes through `updater.dismiss`, not `cancel`.
                    SecondaryButton(
                        "Not now",
                        onClick = remember(updater) { updater::dismiss },
                        modifier = Modifier.tag("update.dismiss"),
                        minHeightDp = 48f,
                    )
                }
            }

            else -> {
                // While downloading, this is the received byte count. In every later state the
                // whole `manifest.size` is used, so the bar shows full. For example, 3,000,000 of
                // 12,000,000 bytes gives 0.25.
                val bytes = (state as? UpdateState.Downloading)?.bytes ?: manifest.size
                // `coerceIn` keeps the width fraction and the reported progress inside 0..1, even
                // if the byte count exceeds the manifest size.
                val fraction = (bytes.toFloat() / manifest.size.toFloat()).coerceIn(0f, 1f)
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .background(Ink.rule)
                        .semantics {
                            contentDescription = "Download"
                            // Exposes the same fraction to accessibility services as a progress
                            // value from 0 to 1.
                            progressBarRangeInfo = ProgressBarRangeInfo(fraction, 0f..1f)
                        }
                        .tag("update.progress"),
                ) {
                    // Filled part of the bar.
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(fraction)
                            .background(Ink.ink)
                    )
                }

                // Download → verify → install checklist; each row shows its own state.
                val verified = state is UpdateState.Ready ||
                    state is UpdateState.NeedsPermission ||
                    state is UpdateState.Installing
                val verifying = state is UpdateState.Verifying
                val installing = state is UpdateState.Installing
                // Download is DONE in every state except `Downloading`. Verify is DONE from
                // `Ready` onward, ACTIVE during `Verifying` and WAITING otherwise. Install is only
                // ever ACTIVE or WAITING here.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Step codes are DONE (check), ACTIVE (filled dot) and anything
                    // else for pending (ring, muted title).
                    Step(
                        "Download",
                        if (state is UpdateState.Downloading) Step.ACTIVE else Step.DONE,
                        "${formatSize(context, bytes)} of ${formatSize(context, manifest.size)} · ${(fraction * 100).toInt()}%",
                    )
                    // The detail text says "key" with `UpdateRules.KEY_ID` when `config.publicKey`
                    // is null, and "test key" when a key is set.
                    Step(
                        "Verify signature",
                        if (verified) Step.DONE else if (verifying) Step.ACTIVE else Step.WAITING,
                        if (updater.config.publicKey == null) "key ${UpdateRules.KEY_ID}" else "test key",
                    )
                    Step(
                        "Install",
                        if (installing) Step.ACTIVE else Step.WAITING,
                        "keeps your games and saves",
                    )
                }

                // What comes next depends on the state.
                when (state) {
                    is UpdateState.Ready -> Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Installing is offered only in `Ready`, after verification has finished.
                        PrimaryButton(
                            "Install",
                            onClick = remember(updater) { updater::install },
                            modifier = Modifier.tag("update.install"),
                            minHeightDp = 48f,
                            false,
                        )
                        LinkButton(
                            "Cancel",
                            onClick = remember(updater) { updater::cancel },
                            modifier = Modifier.tag("update.cancel"),
                        )
                    }

                    is UpdateState.NeedsPermission -> PermissionSteps(updater)

                    is UpdateState.Installing -> TokenText(
                        "Android is installing it. Fruit Basket closes when it's done; open it again and your games are where you left them.",
                        TypeScale.bodyS,
                        Ink.muted,
                    )

                    else -> Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weight takes all spare width, which pushes Cancel to the row's end.
                        TokenText(
                            "Your games and saves are not touched.",
                            TypeScale.bodyS,
                            Ink.muted,
                            modifier = Modifier.weight(1f),
                        )
                        // Cancel stays available in each state that reaches this row, for example
                        // `Downloading` and `Verifying`.
                        LinkButton(
                            "Cancel",
                            onClick = remember(updater) { updater::cancel },
                            modifier = Modifier.tag("update.cancel"),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Uses Android's locale-aware short size format, so 12,000,000 bytes may display as about "12 MB".
 */
private fun formatSize(context: Context, bytes: Long): String =
    Formatter.formatShortFileSize(context, bytes)

/**
 * Builds the one-line summary under the title. Its branches roughly mirror the card's own state
 * split. Sizes go through the `size` function handed in by `UpdateCard`.
 */
private fun statusLine(
    state: UpdateState,
    manifest: UpdateManifest,
    size: (Long) -> String,
): String = when (state) {
    is UpdateState.Available ->
        "update ready · ${manifest.versionName} · ${size(manifest.size)}"
    is UpdateState.Failed ->
        if (state.atBytes != null) {
            "${manifest.versionName} · at ${state.atBytes * 100 / manifest.size}%"
        } else {
            "${manifest.versionName} · not installed"
        }
    is UpdateState.Ready, is UpdateState.NeedsPermission ->
        "verified · ready to install ${manifest.versionName}"
    is UpdateState.Installing -> "installing ${manifest.versionName}"
    else -> "updating to ${manifest.versionName}"
}

/**
 * Draws one checklist row with an icon, a title and a right-hand detail. The icon slot is fixed at
 * 18dp wide, so titles line up across rows whichever icon is shown. Any code other than `DONE` or
 * `ACTIVE` gets the hollow ring. Only `WAITING` mutes the title colour.
 */
@Composable
private fun Step(title: String, step: Int, detail: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(18.dp), contentAlignment = Alignment.Center) {
            when (step) {
                Step.DONE -> GlyphIcon(Glyph.CHECK, Ink.ink, size = 18.dp)
                Step.ACTIVE -> Box(
                    Modifier.size(12.dp).clip(CircleShape).background(Ink.ink),
                )
                else -> Box(
                    Modifier.size(12.dp).border(1.5.dp, Ink.muted, CircleShape),
                )
            }
        }
        // The title's weight takes the spare width, which keeps each detail text at the row's end.
        TokenText(
            title,
            TypeScale.ui,
            if (step == Step.WAITING) Ink.muted else Ink.ink,
            modifier = Modifier.weight(1f),
        )
        TokenText(detail, TypeScale.dataS, Ink.muted)
    }
}

/**
 * Explains the install-from-this-source permission and offers to open the
 * settings for it.
 */
@Composable
private fun PermissionSteps(updater: Updater) {
    // Shown only in the `NeedsPermission` state, under the checklist. Its lighter panel sets it
    // apart from the card's own background.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Ink.bg)
            .border(1.dp, Ink.rule)
            .padding(12.dp)
            .tag("update.permission"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TokenText("Android needs your OK first", TypeScale.titleM, Ink.ink)
        TokenText(
            "Android only installs apps from places you allow. Fruit Basket " +
                "installs nothing but its own updates, signed and checked as above.",
            TypeScale.bodyS,
            Ink.muted,
        )
        // Numbers each instruction from its list index, so the three lines read 1, 2 and 3.
        listOf(
            "Tap Open settings.",
            "Turn on Allow from this source.",
            "Come back here. The install carries on by itself.",
        ).forEachIndexed { index, line ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TokenText((index + 1).toString(), TypeScale.data, Ink.seed)
                TokenText(line, TypeScale.ui, Ink.ink)
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Hands off to `updater.openInstallPermission`, which is where the settings screen is
            // opened. Whether the install resumes afterwards depends on the updater's own state
            // handling.
            PrimaryButton(
                "Open settings",
                onClick = remember(updater) { updater::openInstallPermission },
                modifier = Modifier.tag("update.openSettings"),
                minHeightDp = 48f,
                false,
            )
            // Uses the same `cancel` as the other Cancel links, with the same `update.cancel` tag.
            LinkButton(
                "Cancel",
                onClick = remember(updater) { updater::cancel },
                modifier = Modifier.tag("update.cancel"),
            )
        }
    }
}
