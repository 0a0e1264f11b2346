/*
 * Turns a TypeToken into a Compose TextStyle whose size follows the family's rule in
 * Typography.scale, with tracking and line height in em. Uppercasing is not part of the style, so
 * cased must be applied to the text itself.
 */
@file:JvmName("TypographyKt")

package net.lanvovel.fruitbasket.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** Converts a [TypeToken] into a Compose [TextStyle]. */
@Composable
fun TypeToken.style(): TextStyle {
    val fontScale = LocalDensity.current.fontScale
    val accessibilityScale = Typography.scale(family, fontScale)
    // Sp sizes are multiplied by the system font scale when drawn, so dividing by fontScale
    // cancels that and leaves only accessibilityScale. For example, a DISPLAY size 40 at fontScale
    // 2 gives 40×1.3/2 = 26sp, drawn as 52. A PIXEL size 16 gives 8sp, drawn as 16.
    return TextStyle(
        fontFamily = Typography.fontFamily(this),
        fontWeight = FontWeight(weight),
        fontSize = (size * accessibilityScale / fontScale).sp,
        letterSpacing = tracking.em,
        lineHeight = lineHeight.em,
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.None,
        ),
    )
}

/** Applies a token's uppercase transform to text. */
fun TypeToken.cased(text: String): String = if (uppercase) text.uppercase() else text
