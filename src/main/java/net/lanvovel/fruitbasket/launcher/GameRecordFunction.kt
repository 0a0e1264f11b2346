/*
 * Each invocation hands the game straight to the launcher, so the record returned and any
 * exception raised come from GameLauncher.record.
 */
package net.lanvovel.fruitbasket.launcher

import net.lanvovel.fruitbasket.library.LibraryRecord
import net.lanvovel.fruitbasket.storage.Game

/** `(Game) -> LibraryRecord` delegate bound to [GameLauncher.record]. */
private class GameRecordFunction(private val launcher: GameLauncher) : (Game) -> LibraryRecord {
    override fun invoke(game: Game): LibraryRecord = launcher.record(game)
}
