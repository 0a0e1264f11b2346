package net.lanvovel.fruitbasket.launcher

import androidx.annotation.DrawableRes
import net.lanvovel.fruitbasket.R

/** A fruit still growing: shown in the Basket's patch, to arrive in an app update. */
enum class GrowingFruit(val title: String, val console: String, @DrawableRes val icon: Int) {
    MANGOSTEEN("Mangosteen", "coming soon", R.drawable.icon_mangosteen),
}
