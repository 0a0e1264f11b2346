package net.lanvovel.fruitbasket.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.lanvovel.fruitbasket.storage.Game

/**
 * Lazy-list `itemContent` for one row of games: a cover tile per game, padded with
 * spacers up to [columns] so a partially filled last row keeps the same cell widths.
 */
class LibraryRowItem(
    private val items: List<List<Game>>,
    private val launcher: GameLauncher,
    private val ui: LauncherUi,
    private val columns: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // repeat() with a negative count does nothing, so a row longer than columns gets no
        // spacers and narrower cells.
        val rowGames = items[index]

        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            rowGames.forEach { game ->
                CoverTile(
                    game = game,
                    launcher = launcher,
                    ui = ui,
                    modifier = Modifier.weight(1f),
                )
            }

            // Empty placeholders keep alignment when the last row is partially filled.
            repeat(columns - rowGames.size) {
                // Each spacer has the same weight as a tile, so 2 games in 3 columns fill two
                // thirds of the row.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
