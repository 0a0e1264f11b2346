package net.lanvovel.fruitbasket.ui

import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.theme.TypeToken
import net.lanvovel.fruitbasket.theme.cased
import net.lanvovel.fruitbasket.theme.style

/**
 * Text in a [TypeToken]: the token's font, size and case (upper case where the token sets [TypeToken.uppercase]).
 * [softBreak] hyphenates long words, [balanced] evens out the line lengths, and [shrinkToFit]
 * steps the size down until the text fits its [maxLines].
 */
@Composable
fun TokenText(
    text: String,
    style: TypeToken,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    textAlign: TextAlign = TextAlign.Unspecified,
    softBreak: Boolean = false,
    balanced: Boolean = false,
    underline: Boolean = false,
    shrinkToFit: Boolean = false,
) {
    val textStyle = style.style().copy(
        color = color,
        textAlign = textAlign,
        textDecoration = if (underline) TextDecoration.Underline else null,
        lineBreak = if (balanced) LineBreak.Heading else LineBreak.Simple,
        hyphens = if (softBreak) Hyphens.Auto else Hyphens.None,
    )
    BasicText(
        style.cased(text),
        modifier,
        textStyle,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
        // The token's size is the largest step, so shrinking never grows the text.
        autoSize = if (shrinkToFit) TextAutoSize.StepBased(minFontSize = 8.sp, maxFontSize = textStyle.fontSize) else null,
    )
}

/** A small upper-case label over a group. */
@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier) {
    TokenText(text, TypeScale.eyebrow, Ink.muted, modifier)
}

/** The zero-width space: a line may break here, and nothing is drawn. */
private const val BREAK = "\u200B"

/**
 * [title] with a break opportunity after each `_ - . / :`, so a title written without spaces
 * (as file names often are) still wraps. For example "super_kart" can break after "super_".
 */
fun breakableTitle(title: String): String = title.replace(Regex("[_\\-./:]")) { it.value + BREAK }

/** This path with a break opportunity after each `/`, so a long path wraps between folders. */
fun String.breakablePath(): String = replace("/", "/$BREAK")
