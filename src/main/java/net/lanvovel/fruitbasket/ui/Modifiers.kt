package net.lanvovel.fruitbasket.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import net.lanvovel.fruitbasket.theme.Border

/** Names the element for tests: sets its Compose test tag. */
fun Modifier.tag(tag: String): Modifier = testTag(tag)

/** A [width] dp line of [color] along the bottom edge, drawn behind the content. */
fun Modifier.bottomRule(color: Color, width: Float): Modifier = drawBehind {
    val w = width.dp.toPx()
    drawRect(color, Offset(0f, size.height - w), Size(size.width, w))
}

/** A [width] dp line of [color] along the top edge, drawn behind the content. */
fun Modifier.topRule(color: Color, width: Float): Modifier = drawBehind {
    drawRect(color, Offset.Zero, Size(size.width, width.dp.toPx()))
}

/** A dashed outline of [color]: [strokeWidth] dp wide, [dash] dp dashes with [gap] dp gaps. */
fun Modifier.dashedBorder(
    color: Color,
    strokeWidth: Float = Border.control,
    dash: Float = 5f,
    gap: Float = 4f,
): Modifier = drawBehind {
    val w = strokeWidth.dp.toPx()
    // The stroke is centred on the path, so the rectangle is inset by half of it to stay inside.
    drawRect(
        color,
        Offset(w / 2, w / 2),
        Size(size.width - w, size.height - w),
        style = Stroke(w, pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash.dp.toPx(), gap.dp.toPx()))),
    )
}
