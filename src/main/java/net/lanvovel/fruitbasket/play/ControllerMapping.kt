package net.lanvovel.fruitbasket.play

import android.view.KeyEvent
import net.lanvovel.fruitbasket.core.InputMask

/**
 * Stateless translation of a [PadSnapshot] into core input (button mask, analog axes, pause key).
 */
object ControllerMapping {
    const val STICK_THRESHOLD = 0.5f
    const val TRIGGER_THRESHOLD = 0.5f

    fun mask(
        p: PadSnapshot,
        ps1: Boolean = false,
        sticksAsDpad: Boolean = true,
        homePad: Boolean = false,
        service: Boolean = false,
        psp: Boolean = false,
        n64: Boolean = false,
    ): InputMask {
        // N64 uses its own layout, see n64Mask.
        if (n64) return n64Mask(p, homePad)
        // An idle snapshot leaves this at NONE.
        var m = InputMask.NONE
        // Comparisons are strict, so exactly ±0.5 registers nothing. D-pad and stick are ORed per
        // direction, so d-pad right with stick left sets both RIGHT and LEFT.
        if (p.dpadX > STICK_THRESHOLD || (sticksAsDpad && p.stickX > STICK_THRESHOLD)) m += InputMask.RIGHT
        if (p.dpadX < -STICK_THRESHOLD || (sticksAsDpad && p.stickX < -STICK_THRESHOLD)) m += InputMask.LEFT
        if (p.dpadY > STICK_THRESHOLD || (sticksAsDpad && p.stickY > STICK_THRESHOLD)) m += InputMask.UP
        if (p.dpadY < -STICK_THRESHOLD || (sticksAsDpad && p.stickY < -STICK_THRESHOLD)) m += InputMask.DOWN
        if (p.east) m += InputMask.A
        if (p.south) m += InputMask.B
        if (p.north) m += InputMask.X
        if (p.west) m += InputMask.Y
        if (p.leftShoulder) m += InputMask.L
        if (p.rightShoulder) m += InputMask.R
        // The first matching branch wins. Outside PS1/PSP with homePad, Menu is never mapped.
        when {
            (ps1 || psp) && homePad -> {
                // With homePad on PS1/PSP, Options sends Select and Menu sends Start;
                // otherwise Options sends Start.
                if (p.options) m += InputMask.SELECT
                if (p.menu) m += InputMask.START
            }
            p.options -> m += InputMask.START
        }
        // Exactly one of these branches runs. If both ps1 and psp are set, the PS1 mapping applies
        // and the triggers give L2/R2.
        if (ps1) {
            if (p.leftStickClick) m += InputMask.L3
            if (p.rightStickClick) m += InputMask.R3
            // Same strict threshold: a trigger at exactly 0.5 stays off.
            if (p.leftTrigger > TRIGGER_THRESHOLD) m += InputMask.L2
            if (p.rightTrigger > TRIGGER_THRESHOLD) m += InputMask.R2
        } else if (psp) {
            // PSP has no L2/R2; the triggers double as L/R.
            if (p.leftTrigger > TRIGGER_THRESHOLD) m += InputMask.L
            if (p.rightTrigger > TRIGGER_THRESHOLD) m += InputMask.R
        } else {
            // In the service layout the left-stick click is L3; otherwise it sends SELECT.
            if (p.leftStickClick) m += if (service) InputMask.L3 else InputMask.SELECT
        }
        return m
    }

    // N64 layout: d-pad only (no stick-as-dpad), south→B, west→Y, north→C-left, east→C-down,
    // shoulders→L/R, either trigger→L2, and a single Start (Menu with homePad, else Options).
    private fun n64Mask(p: PadSnapshot, homePad: Boolean): InputMask {
        var m = InputMask.NONE
        if (p.dpadX > STICK_THRESHOLD) m += InputMask.RIGHT
        if (p.dpadX < -STICK_THRESHOLD) m += InputMask.LEFT
        if (p.dpadY > STICK_THRESHOLD) m += InputMask.UP
        if (p.dpadY < -STICK_THRESHOLD) m += InputMask.DOWN
        if (p.south) m += InputMask.B
        if (p.west) m += InputMask.Y
        if (p.north) m += InputMask.C_LEFT
        if (p.east) m += InputMask.C_DOWN
        if (p.leftShoulder) m += InputMask.L
        if (p.rightShoulder) m += InputMask.R
        // Both triggers share one L2 bit, so holding both is the same as holding either.
        if (p.leftTrigger > TRIGGER_THRESHOLD || p.rightTrigger > TRIGGER_THRESHOLD) m += InputMask.L2
        if (if (homePad) p.menu else p.options) m += InputMask.START
        return m
    }

    /**
     * Left and right stick axes as signed 16-bit values, with the Y axes inverted.
     */
    fun axes(p: PadSnapshot): ShortArray = shortArrayOf(
        axis(p.stickX), axis(-p.stickY),
        axis(p.rightStickX), axis(-p.rightStickY),
    )

    private fun axis(v: Float): Short {
        // Clamping first bounds the product to ±32767, so -1 maps to -32767, never -32768, and
        // toInt truncates toward zero: 0.5 gives 16383. NaN converts to 0.
        val scaled = (v.coerceIn(-1f, 1f) * 32767f).toInt().coerceIn(-32768, 32767)
        return scaled.toShort()
    }

    /**
     * Pause keycode: Mode for a PS1, PSP or N64 pad with homePad, otherwise Start.
     */
    fun pauseKey(ps1PspOrN64: Boolean, homePad: Boolean): Int =
        if (ps1PspOrN64 && homePad) KeyEvent.KEYCODE_BUTTON_MODE else KeyEvent.KEYCODE_BUTTON_START
}
