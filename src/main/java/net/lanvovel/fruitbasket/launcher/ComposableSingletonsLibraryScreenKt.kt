/*
 * Holds fixed pieces of UI content as composable lambdas: a thin list spacer and two text labels
 * styled from shared theme tokens. Each lives in a singleton object, so every caller gets the same
 * lambda instance instead of a new one.
 */
package net.lanvovel.fruitbasket.launcher

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.ui.TokenText

internal object ComposableSingletonsLibraryScreenKt {
  /**
   * The LazyItemScope receiver limits this to lazy list item content, where it adds 2dp of
   * vertical space.
   */
  val spacerItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
          Spacer(modifier = Modifier.height(2.dp))
        }

  val playText: @Composable () -> Unit =
        @Composable {
          TokenText(
            text = "Play",
            style = TypeScale.ui,
            color = Ink.ink,
          )
        }

  /**
   * Uses the seed colour instead of ink; the ellipsis is part of the literal.
   */
  val removeText: @Composable () -> Unit =
        @Composable {
          TokenText(
            text = "Remove…",
            style = TypeScale.ui,
            color = Ink.seed,
          )
        }
}
