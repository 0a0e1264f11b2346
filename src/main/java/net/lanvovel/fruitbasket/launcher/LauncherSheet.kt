package net.lanvovel.fruitbasket.launcher

import net.lanvovel.fruitbasket.storage.Game

/** A sheet the launcher presents over the tabs ([LauncherUi.present]). */
sealed interface LauncherSheet {
    /** A game's details: cover, facts, Play and the way to its other sheets. */
    data class GameDetails(val game: Game) : LauncherSheet

    /** Sort order and layout of the Library. */
    data object Sort : LauncherSheet

    /** Confirms removing a game, optionally with its saves. */
    data class Remove(val game: Game) : LauncherSheet

    /** A game's state slots and battery save. */
    data class Saves(val game: Game) : LauncherSheet

    /** A game's own settings. */
    data class GameSettings(val game: Game) : LauncherSheet
}
