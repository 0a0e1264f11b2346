/*
 * Provides one prebuilt lazy-list item: an eyebrow heading followed by the TEST_ROMS text in the
 * small data style and muted colour.
 */
package net.lanvovel.fruitbasket.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.ui.Eyebrow
import net.lanvovel.fruitbasket.ui.TokenText

internal object ComposableSingletonsLicencesScreenKt {
  /**
   * The LazyItemScope receiver means this lambda fits only where a lazy list item's content is
   * expected.
   */
  val testRomsItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
          // The 24dp top padding separates the block from the items before it, and spacedBy puts
          // 8dp between the heading and the text.
          Column(
            modifier = Modifier.padding(top = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
          ) {
            Eyebrow(text = "Test ROMs (Debug builds only)")
            TokenText(
              text = TEST_ROMS,
              style = TypeScale.dataS,
              color = Ink.muted,
            )
          }
        }
}
