/*
 * Draws three overlays in the app's theme tokens: a dismissable bottom sheet, a message at the
 * bottom centre, and a toast row. They are built from Box, Column and Row with modifiers in a set
 * order, and that order decides which area is coloured and which area takes taps. Text goes
 * through TokenText with a type token and an Ink colour. The only state any of them keeps is
 * Toast's remembered image conversion.
 */
package net.lanvovel.fruitbasket.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.lanvovel.fruitbasket.theme.Border
import net.lanvovel.fruitbasket.theme.Control
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.Spacing
import net.lanvovel.fruitbasket.theme.TypeScale

/**
 * A bottom sheet over a scrim: a tap on the scrim calls [onDismiss]. The sheet is at most
 * [desiredHeight] tall (wrapping its content when null), exactly that tall when [tall], and
 * keeps [navBarBottom] clear at the bottom for the system bar. [ground] is the sheet's colour.
 */
@Composable
fun FbSheet(
    onDismiss: () -> Unit,
    desiredHeight: Dp?,
    modifier: Modifier = Modifier,
    tall: Boolean = false,
    navBarBottom: Dp = 0.dp,
    ground: Color = Ink.bg,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The scrim fills the window, and a tap anywhere on it calls onDismiss. pointerInput is keyed
    // on onDismiss, so a new callback restarts the tap detector with that callback.
    Box(
        Modifier
            .fillMaxSize()
            .background(Ink.scrim)
            .pointerInput(onDismiss) { detectTapGestures { onDismiss() } },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The caller's modifier comes first, so anything it sets applies before the height rule
        // and the sheet's own background.
        Column(
            modifier
                .fillMaxWidth()
                .then(
                    when {
                        // With no desiredHeight the sheet wraps its content and tall is ignored.
                        // With a height, tall fixes the sheet at exactly that size; otherwise the
                        // height only caps it, so short content stays short.
                        desiredHeight == null -> Modifier
                        tall -> Modifier.height(desiredHeight)
                        else -> Modifier.heightIn(max = desiredHeight)
                    }
                )
                .background(ground)
                .topRule(Ink.ink, Border.heavy)
                // Taps inside the sheet stop here rather than reaching the scrim.
                .pointerInput(Unit, NoOpTapHandler)
                .padding(top = Spacing.s10.dp, bottom = navBarBottom + Spacing.s16.dp),
            verticalArrangement = Arrangement.spacedBy(Spacing.s10.dp),
        ) {
            // The small handle bar is the first child, so spacedBy puts the same s10 gap between
            // it and the content. It is drawn after the top padding.
            Box(Modifier.align(Alignment.CenterHorizontally).size(36.dp, 4.dp).background(Ink.rule))
            // The content runs in the Column's scope, so callers can use weight and align on their
            // children. The padding set above the content sits inside the sheet's background and
            // tap handler.
            content()
        }
    }
}

/** A short message centred at the bottom of the enclosing box, in inverted colours. */
@Composable
fun BottomMessage(message: String, modifier: Modifier = Modifier) {
    // The outer box only places the message at the bottom centre. The caller's modifier goes on
    // the inner box, not on this one.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // The first horizontal padding comes before the background, so it leaves a clear margin at
        // the sides. The second padding sits inside the ink ground. Merged semantics make the
        // message read as a single node.
        Box(
            modifier
                .semantics(mergeDescendants = true) {}
                .padding(horizontal = Spacing.s16.dp)
                .background(Ink.ink)
                .padding(horizontal = Spacing.s16.dp, vertical = Spacing.s12.dp),
        ) {
            // The text is drawn in the background colour on an ink ground, which gives the
            // inverted look.
            TokenText(message, TypeScale.ui, Ink.bg)
        }
    }
}

/**
 * A notice over the game in the shelf's colours: [title], an optional [detail] line, the
 * captured frame [thumbnail] at [slotAspect], and an optional action ([actionLabel], [onAction]).
 */
@Composable
fun Toast(
    title: String,
    modifier: Modifier = Modifier,
    detail: String? = null,
    thumbnail: Bitmap? = null,
    slotAspect: Float = 1f,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // Merged semantics read the whole toast as one node. The border is drawn before the padding,
    // so the padding falls inside the border.
    Row(
        modifier
            .semantics(mergeDescendants = true) {}
            .fillMaxWidth()
            .background(Ink.shelf)
            .border(Border.control.dp, Ink.shelfInk)
            .padding(Spacing.s10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.s12.dp),
    ) {
        if (thumbnail != null) {
            // remember is keyed on the bitmap, so the conversion runs once per bitmap rather than
            // on every recomposition. The slot is c40 high and slotAspect times that wide: with 2f
            // it is twice as wide as it is high. FillBounds stretches the frame to fill the slot,
            // and FilterQuality.None keeps the pixel edges sharp.
            Image(
                remember(thumbnail) { thumbnail.asImageBitmap() }, null,
                Modifier.height(Control.c40.dp).aspectRatio(slotAspect),
                contentScale = ContentScale.FillBounds, filterQuality = FilterQuality.None,
            )
        }
        // The text column takes all the width left over, which pushes the action to the end of the
        // row.
        Column(Modifier.weight(1f)) {
            TokenText(title, TypeScale.ui, Ink.shelfInk)
            if (detail != null) TokenText(detail, TypeScale.dataS, Ink.shelfMuted)
        }
        // The action shows only when both the label and the callback are given; either one alone
        // draws nothing.
        if (actionLabel != null && onAction != null) {
            // The min height keeps the touch target at least c44 even when the label is short.
            Box(
                Modifier.heightIn(min = Control.c44.dp).clickable(role = Role.Button, onClick = onAction),
                contentAlignment = Alignment.Center,
            ) {
                TokenText(actionLabel, TypeScale.buttonS, Ink.shelfSeed, underline = true)
            }
        }
    }
}
