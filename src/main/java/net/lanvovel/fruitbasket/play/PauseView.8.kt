package net.lanvovel.fruitbasket.play
