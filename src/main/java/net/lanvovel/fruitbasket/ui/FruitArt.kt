/*
 * Maps each Fruit to its drawables: a small icon, a day sprite, and a night sprite for the
 * always-dark shelf. The icon and day-sprite lookups are `when`s with no else, so a new Fruit
 * value won't compile until it has both drawables. The shelf lookup falls back through `else` to
 * the day sprite, so Fig, Coconut, Kiwi, Cherry, Durian and Plum look the same by day and by
 * night. getSpriteRes reads LocalNight, so it can only be called during composition.
 */
package net.lanvovel.fruitbasket.ui

import androidx.compose.runtime.Composable
import net.lanvovel.fruitbasket.R
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.theme.LocalNight

/** The fruit's small icon (drawable icon_<id>). */
val Fruit.iconRes: Int
    get() = when (this) {
        Fruit.STRAWBERRY -> R.drawable.icon_strawberry
        Fruit.CRABAPPLE -> R.drawable.icon_crabapple
        Fruit.OLIVE -> R.drawable.icon_olive
        Fruit.MULBERRY -> R.drawable.icon_mulberry
        Fruit.PEAR -> R.drawable.icon_pear
        Fruit.FIG -> R.drawable.icon_fig
        Fruit.COCONUT -> R.drawable.icon_coconut
        Fruit.KIWI -> R.drawable.icon_kiwi
        Fruit.CHERRY -> R.drawable.icon_cherry
        Fruit.DURIAN -> R.drawable.icon_durian
        Fruit.PLUM -> R.drawable.icon_plum
        Fruit.KUMQUAT -> R.drawable.icon_kumquat
        Fruit.STARFRUIT -> R.drawable.icon_starfruit
    }

/** The fruit's sprite for the current theme: its night version at night. */
@Composable
fun Fruit.getSpriteRes(): Int = if (LocalNight.current) getShelfSpriteRes() else daySprite

/**
 * The fruit's sprite for the shelf, which is always dark: sprite_<id>_night where the fruit has
 * one, else its only sprite.
 */
fun Fruit.getShelfSpriteRes(): Int = when (this) {
    // Only these seven fruits have a night drawable. Giving another fruit one needs a branch here,
    // or the else below keeps handing it the day sprite.
    Fruit.STRAWBERRY -> R.drawable.sprite_strawberry_night
    Fruit.CRABAPPLE -> R.drawable.sprite_crabapple_night
    Fruit.OLIVE -> R.drawable.sprite_olive_night
    Fruit.MULBERRY -> R.drawable.sprite_mulberry_night
    Fruit.PEAR -> R.drawable.sprite_pear_night
    Fruit.KUMQUAT -> R.drawable.sprite_kumquat_night
    Fruit.STARFRUIT -> R.drawable.sprite_starfruit_night
    else -> daySprite
}

/**
 * Private. Callers reach it through getSpriteRes by day, or as getShelfSpriteRes's fallback.
 */
private val Fruit.daySprite: Int
    get() = when (this) {
        Fruit.STRAWBERRY -> R.drawable.sprite_strawberry
        Fruit.CRABAPPLE -> R.drawable.sprite_crabapple
        Fruit.OLIVE -> R.drawable.sprite_olive
        Fruit.MULBERRY -> R.drawable.sprite_mulberry
        Fruit.PEAR -> R.drawable.sprite_pear
        Fruit.FIG -> R.drawable.sprite_fig
        Fruit.COCONUT -> R.drawable.sprite_coconut
        Fruit.KIWI -> R.drawable.sprite_kiwi
        Fruit.CHERRY -> R.drawable.sprite_cherry
        Fruit.DURIAN -> R.drawable.sprite_durian
        Fruit.PLUM -> R.drawable.sprite_plum
        Fruit.KUMQUAT -> R.drawable.sprite_kumquat
        Fruit.STARFRUIT -> R.drawable.sprite_starfruit
    }
