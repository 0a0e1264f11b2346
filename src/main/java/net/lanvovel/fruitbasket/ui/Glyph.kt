package net.lanvovel.fruitbasket.ui

/**
 * Icon glyphs used by the UI.
 */
enum class Glyph { PLAY, FIND, CLOSE, CHEVRON, CHECK }
