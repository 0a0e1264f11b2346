package net.lanvovel.fruitbasket.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import net.lanvovel.fruitbasket.R

/**
 * Font families and font scaling for [TypeToken]s.
 */
object Typography {

    /**
     * A font family spec → a [androidx.compose.ui.text.font.FontFamily].
     */
    fun fontFamily(token: TypeToken): FontFamily = when (token.family) {
        FontFamilyToken.DISPLAY -> FontFamily(
            Font(
                resId = R.font.archivo_variable,
                weight = FontWeight(token.weight),
                variationSettings = FontVariation.Settings(
                    FontVariation.weight(token.weight),
                    FontVariation.width(token.widthAxis)
                ),
            )
        )
        // The optical-size axis follows the token size, clamped to 8..60. For example, a 72f token
        // gets opsz 60 and a 4f token gets 8.
        FontFamilyToken.SERIF -> FontFamily(
            Font(
                resId = R.font.source_serif4_variable,
                weight = FontWeight(token.weight),
                variationSettings = FontVariation.Settings(
                    FontVariation.weight(token.weight),
                    FontVariation.Setting("opsz", token.size.coerceIn(8f, 60f)),
                ),
            )
        )
        // MONO and PIXEL load static files with no variation settings. Here a weight of 500 or
        // more picks the medium file, and anything lighter picks regular.
        FontFamilyToken.MONO -> FontFamily(
            Font(
                resId = if (token.weight >= 500) R.font.ibm_plex_mono_medium else R.font.ibm_plex_mono_regular,
            )
        )
        // The bold file is used only at weight 700 and up, so a weight of 600 renders regular.
        FontFamilyToken.PIXEL -> FontFamily(
            Font(
                resId = if (token.weight >= 700) R.font.silkscreen_bold else R.font.silkscreen_regular,
            )
        )
    }

    /** Upper bound for the font scale applied to the DISPLAY family. */
    const val DISPLAY_SCALE_CAP: Float = 1.3f

    /**
     * Factor to multiply a font token's size by so it honors the user's Android
     * font scale. PIXEL stays at 1; DISPLAY follows the scale up to [DISPLAY_SCALE_CAP],
     * and SERIF/MONO follow the full system scale.
     */
    fun scale(family: FontFamilyToken, fontScale: Float): Float = when (family) {
        // PIXEL ignores the system font scale entirely.
        FontFamilyToken.PIXEL -> 1f
        // A system scale of 1.5 gives 1.3, while 0.85 passes through unchanged.
        FontFamilyToken.DISPLAY -> fontScale.coerceAtMost(DISPLAY_SCALE_CAP)
        FontFamilyToken.SERIF, FontFamilyToken.MONO -> fontScale
    }
}
