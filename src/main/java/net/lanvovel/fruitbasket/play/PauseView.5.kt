package net.lanvovel.fruitbasket.play

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.lanvovel.fruitbasket.core.PixelAspect
import net.lanvovel.fruitbasket.emulation.PlaySession
import net.lanvovel.fruitbasket.render.ScaleMode
import net.lanvovel.fruitbasket.render.ScreenArrangement
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.ui.SecondaryButton
import net.lanvovel.fruitbasket.ui.SegmentedControl
import net.lanvovel.fruitbasket.ui.TokenText
import net.lanvovel.fruitbasket.ui.tag

@Composable
private fun ScreenControl(session: PlaySession, height: Float) {
    val modes = listOf(
        ScaleMode.INTEGER to if (session.scale > 0) "Integer · ${session.scale}×" else "Integer",
        ScaleMode.FILL to "Fill",
    )
    SegmentedControl(
        options = modes,
        selected = session.mode,
        onSelect = remember(session) { { session.mode = it } },
        modifier = tag(Modifier, "pause.screen"),
        tileSize = height,
        true,
    )
}

@Composable
private fun AspectControl(session: PlaySession, height: Float) {
    // Titles depend on session.fruit, so the same aspect may read differently per session.
    val aspects = PixelAspect.entries.map { it to it.title(session.fruit) }
    SegmentedControl(
        options = aspects,
        selected = session.aspect,
        onSelect = remember(session) { session::chooseAspect },
        modifier = tag(Modifier, "pause.aspect"),
        tileSize = height,
        true,
    )
}

@Composable
private fun ScreensControl(session: PlaySession, height: Float) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TokenText(
            "Screens in landscape",
            TypeScale.eyebrow,
            Ink.shelfMuted,
        )
        SegmentedControl(
            options = ScreenArrangement.LANDSCAPE_CHOICES.map { it to it.title },
            selected = session.landscapeScreens,
            onSelect = remember(session) { session::chooseLandscapeScreens },
            modifier = tag(Modifier, "pause.screens"),
            tileSize = height,
            true,
        )
    }
}

/**
 * Disc swap control.
 *
 * The **Swap disc…** button toggles a list of the session's discs; the loaded one is marked
 * and cannot be picked again.
 */
@Composable
private fun DiscControl(session: PlaySession, height: Float, resume: () -> Unit) {
    // The list starts closed each time this control enters composition and is not reset when the
    // session changes.
    val changing = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SecondaryButton(
            label = "Swap disc…",
            onClick = remember { { changing.value = !changing.value } },
            modifier = tag(Modifier, "pause.swapDisc"),
            tileSize = height,
            true,
            true,
            changing.value,
        )
        if (changing.value) {
            session.discs.forEachIndexed { index, disc ->
                val loaded = index == session.discIndex
                SecondaryButton(
                    label = if (loaded) "${disc.label} · in" else disc.label,
                    onClick = remember(session, index, resume) {
                        {
                            changing.value = false
                            // The list is collapsed before switching, so it is already closed
                            // whatever switchDisc does with resume.
                            session.switchDisc(index, resume)
                        }
                    },
                    modifier = tag(Modifier, "pause.disc.$index"),
                    tileSize = height,
                    true,
                    true,
                    loaded,
                    !loaded,
                )
            }
        }
    }
}
