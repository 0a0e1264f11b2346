package net.lanvovel.fruitbasket.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/** Whether the active theme is night. */
val LocalNight = staticCompositionLocalOf { false }

/**
 * Applies the Fruit Basket theme. [preference] selects paper, night, or follow-the-system;
 * it defaults to [AppearancePreference.SYSTEM].
 */
@Composable
fun FruitBasketTheme(
    preference: AppearancePreference = AppearancePreference.SYSTEM,
    content: @Composable () -> Unit,
) {
    val night =
        when (preference) {
            AppearancePreference.PAPER -> false
            AppearancePreference.NIGHT -> true
            // Read during composition, so a system dark-mode switch is picked up when this
            // recomposes.
            AppearancePreference.SYSTEM -> isSystemInDarkTheme()
        }
    // LocalNight is static, so a change recomposes all of content. Outside this provider it stays
    // false and every color resolves to paper.
    CompositionLocalProvider(LocalNight provides night, content = content)
}
