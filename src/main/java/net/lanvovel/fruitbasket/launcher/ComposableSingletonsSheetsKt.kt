/*
 * Keeps constant name and value pairs, each rendered through FactRow, as shared composable lambdas
 * that callers can place without recreating them.
 */
package net.lanvovel.fruitbasket.launcher

import androidx.compose.runtime.Composable

import net.lanvovel.fruitbasket.ui.FactRow

internal object ComposableSingletonsSheetsKt {
  val controlsFactRow: @Composable () -> Unit =
        @Composable {
          // The middle dot splits the value into its two input options within a single string.
          FactRow(name = "Controls", value = "Touch · or a controller when connected")
        }

  val statusFactRow: @Composable () -> Unit =
        @Composable {
          FactRow(
            name = "Status",
            value = "Encrypted. Kumquat plays decrypted games only.",
          )
        }

  val coloursFactRow: @Composable () -> Unit =
        @Composable {
          FactRow(
            name = "Colours",
            value = "Game Boy Color · its own colours",
          )
        }
}
