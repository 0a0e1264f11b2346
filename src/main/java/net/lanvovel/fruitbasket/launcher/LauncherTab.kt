package net.lanvovel.fruitbasket.launcher

/** The bottom bar's sections, left to right, each with its tab label. */
enum class LauncherTab(val title: String) {
    LIBRARY("Library"),
    BASKET("Basket"),
    SETTINGS("Settings"),
}
