/*
 * Four font family tokens that theme code can refer to.
 */
package net.lanvovel.fruitbasket.theme

enum class FontFamilyToken { DISPLAY, SERIF, MONO, PIXEL }
