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
   * Credits form a single lazy list item placed 24.dp below the previous item, with the heading
   * and body kept 8.dp apart.
   */
  val licencesItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
          Column(
            modifier = Modifier.padding(top = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
          ) {
            // The heading states these credits apply to Debug builds only, but this item checks no
            // build type itself.
            Eyebrow(text = "Test ROMs (Debug builds only)")
            // All entries are one string joined with " · ", so they wrap as a single paragraph.
            // Add a new test ROM as another entry with that separator, and keep each NOTICE path
            // matching the file it names.
            TokenText(
              text =
                  "rexample/gba-tests (MIT, Robin Example) · " +
                      "cplaceholder/AccuracyCoin (MIT, Casey Placeholder) · " +
                      "dmg-acid2, cgb-acid2 (MIT, Sam Specimen) · " +
                      "tdemo INIDISP tests (MIT, Taylor Demo) · " +
                      "Pear's hello.nds as pear-hello.nds (MIT, Jordan Sample; built with " +
                      "BlocksDS, notices in test-roms/nds/NOTICE) · " +
                      "Fig's hello.exe as fig-hello.exe and its test disc (MIT, Jordan " +
                      "Sample; built with PSn00bSDK, whose libpsn00b is MPL-2.0, " +
                      "notices in test-roms/ps1/NOTICE) · " +
                      "Coconut's hello.a26 as coconut-hello.a26 (MIT, Jordan Sample; " +
                      "no third-party code) · " +
                      "Kiwi's hello.pce as kiwi-hello.pce (MIT, Jordan Sample; " +
                      "no third-party code) · " +
                      "Cherry's hello.sms as cherry-hello.sms (MIT, Jordan Sample; " +
                      "no third-party code) · " +
                      "Durian's test sets durian-hello.neo, durian-hello.zip and " +
                      "durian-helloc.zip (MIT, Jordan Sample; no BIOS) · " +
                      "Plum's plum-hello.md (MIT, Jordan Sample; no third-party code) · " +
                      "Kumquat's hello.pbp as kumquat-hello.pbp (MIT, Jordan Sample; " +
                      "built with pspsdk (BSD), newlib and libgcc, notices in " +
                      "test-roms/psp/kumquat-hello.NOTICE.txt) · " +
                      "Starfruit's hello.z64 as starfruit-hello.z64 (MIT, Jordan " +
                      "Sample; built with libdragon, released under the Unlicense)",
              style = TypeScale.dataS,
              color = Ink.muted,
            )
          }
        }
}
