package net.lanvovel.fruitbasket.storage

import java.io.File
import net.lanvovel.fruitbasket.core.Fruit

/** One game in the library: a file or disc folder in its fruit's games
 *  folder. [title] defaults to the file's name without extension, or a disc
 *  folder's name. */
data class Game(
    val fruit: Fruit,
    val file: File,
    val title: String = if (file.isDirectory) file.name else file.nameWithoutExtension,
) {
    /** The path under [GameStore.root]: the key of library.json and of every
     *  per-game pref */
    val relativePath: String get() = "${fruit.title}/games/${file.name}"

    /** The file's extension without the dot; empty for a folder */
    val extension: String get() = if (isFolder()) "" else file.extension

    /** The battery save beside the game, named after [title] */
    val saveFile: File get() = File(file.parentFile, "$title.${fruit.saveExtension}")

    /** The previous battery save, kept beside [saveFile] */
    val saveBackup: File get() = File(file.parentFile, "$title.${fruit.saveExtension}.bak")

    /** The N64 controller pak beside the game: a 32 KiB image */
    val controllerPakFile: File get() = File(file.parentFile, "$title.mpk")

    fun isFolder(): Boolean = file.isDirectory

    /** A Cherry game for the Game Gear rather than the Master System */
    fun isGameGear(): Boolean = fruit == Fruit.CHERRY && file.extension.equals("gg", ignoreCase = true)
}
