/*
 * Small image composables: line glyphs drawn on a canvas, pixel-art drawables and PNGs shown
 * without smoothing, palette swatches, and the shelf's state-slot tile. Glyphs are built from
 * fractions of their side, so one drawing serves any size. rememberPng caches the decoded bitmap
 * under the file and a caller's key, so recomposition doesn't read the disk again. StateSlotTile
 * takes its shape from an aspect passed in, such as getSlotAspect's, so thumbnails of different
 * consoles keep their proportions.
 */
package net.lanvovel.fruitbasket.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.io.File
import net.lanvovel.fruitbasket.core.DmgPalette
import net.lanvovel.fruitbasket.theme.Border
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.Rgba
import net.lanvovel.fruitbasket.theme.TypeScale

/** One of the UI's line [Glyph]s in [color], [size] square. */
@Composable
fun GlyphIcon(glyph: Glyph, color: Color, size: Dp = 16.dp) {
    Canvas(Modifier.size(size)) {
        // Every coordinate is a fraction of the width s. At 16 dp and 3x density, s is 48 px, the
        // stroke is 5.76 px and the play triangle's tip sits at x 43.2 px. The height is assumed
        // equal to the width, since the canvas is sized square.
        val s = this.size.width
        val line = Stroke(s * 0.12f, cap = StrokeCap.Square)
        fun p(x: Float, y: Float) = Offset(x * s, y * s)
        when (glyph) {
            // PLAY is the only filled glyph, having no stroke style; the rest are drawn with the
            // line stroke.
            Glyph.PLAY -> drawPath(
                Path().apply { moveTo(s * 0.22f, s * 0.1f); lineTo(s * 0.9f, s * 0.5f); lineTo(s * 0.22f, s * 0.9f); close() },
                color,
            )
            Glyph.FIND -> {
                // The handle starts about 0.31 from the ring's centre, inside the ring's 0.36
                // outer edge (0.3 radius plus half the stroke), so ring and handle join.
                drawCircle(color, s * 0.3f, p(0.42f, 0.42f), style = line)
                drawLine(color, p(0.64f, 0.64f), p(0.92f, 0.92f), line.width, StrokeCap.Square)
            }
            Glyph.CLOSE -> {
                drawLine(color, p(0.15f, 0.15f), p(0.85f, 0.85f), line.width, StrokeCap.Square)
                drawLine(color, p(0.85f, 0.15f), p(0.15f, 0.85f), line.width, StrokeCap.Square)
            }
            // CHEVRON and CHECK are open paths, not closed, so only their two segments are
            // stroked.
            Glyph.CHEVRON -> drawPath(
                Path().apply { moveTo(s * 0.35f, s * 0.12f); lineTo(s * 0.72f, s * 0.5f); lineTo(s * 0.35f, s * 0.88f) },
                color, style = line,
            )
            Glyph.CHECK -> drawPath(
                Path().apply { moveTo(s * 0.12f, s * 0.52f); lineTo(s * 0.4f, s * 0.8f); lineTo(s * 0.9f, s * 0.2f) },
                color, style = line,
            )
        }
    }
}

/** A pixel-art drawable, scaled with hard pixel edges. */
@Composable
fun PixelImage(res: Int, modifier: Modifier = Modifier, alpha: Float = 1f) {
    val bitmap = ImageBitmap.imageResource(res)
    // The painter is rebuilt only when the resource's bitmap changes. FilterQuality.None keeps the
    // pixel edges hard when scaled up.
    Image(remember(bitmap) { BitmapPainter(bitmap, filterQuality = FilterQuality.None) }, null, modifier, alpha = alpha)
}

/**
 * The PNG [file] decoded, or null when there is none. Decoded again only when the file or [key]
 * (e.g. a version that changes when the file is rewritten) changes.
 */
@Composable
fun rememberPng(file: File?, key: Any?): ImageBitmap? = remember(file, key) {
    // A null file, a path that isn't a regular file, and a file BitmapFactory can't decode all
    // give null. The decode runs during composition, on the calling thread.
    file?.takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() }
}

/** A palette's four shades side by side, lightest first. */
@Composable
fun PaletteSwatch(palette: DmgPalette, modifier: Modifier = Modifier) {
    Row(modifier) {
        // Each shade takes an equal share of the width and fills the height the caller's modifier
        // gives the row.
        for (shade in palette.shades) Box(Modifier.weight(1f).fillMaxHeight().background(Rgba(shade).color))
    }
}

/**
 * A state slot on the shelf: the saved frame at the game's [aspect], then the slot [index] and
 * when it was saved ("Empty" when it holds no state). [isSelected] outlines the slot the next save goes to.
 */
@Composable
fun StateSlotTile(
    index: Int,
    aspect: Float,
    thumbnail: ImageBitmap?,
    savedAt: String?,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // fillMaxWidth with aspectRatio sets height to width over aspect. For Pear's 2/3, a 120 dp
        // wide tile is 180 dp tall. Selection changes both the border's width and its colour.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(aspect)
                .background(Ink.shelfRule)
                .border(if (isSelected) Border.strong.dp else Border.hairline.dp, if (isSelected) Ink.shelfInk else Ink.shelfRule),
            contentAlignment = Alignment.Center,
        ) {
            if (thumbnail != null) {
                // FillBounds stretches the thumbnail to the box. Since the box already has the
                // game's aspect, a frame of that shape isn't distorted.
                Image(thumbnail, null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds, filterQuality = FilterQuality.None)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TokenText("$index", TypeScale.cardNumber, Ink.shelfSeed)
            TokenText(savedAt ?: "Empty", TypeScale.dataS, Ink.shelfMuted, maxLines = 1)
        }
    }
}
