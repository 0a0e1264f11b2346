package net.lanvovel.fruitbasket.emulation

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.InputDevice

/**
 * Drives rumble out as vibration.
 *
 * PREFER THE CONTROLLER'S OWN MOTOR. The phone's motor is the fallback, not the default, and
 * is used only when [phoneAllowed] says so.
 *
 * NEVER LEAK VIBRATION. Every "on" is a one-shot carrying its own lifetime ([HOLD_MS]), so a
 * missed "stop" cannot run the motor forever; turning off cancels explicitly.
 *
 * Discovery is lazy: pads can attach after boot, so every "on" looks for a motor rather than
 * caching what it found.
 */
class RumbleOutput(private val context: Context, private val phoneAllowed: () -> Boolean) {

    /** The motor currently vibrating, so repeats don't re-issue the effect. */
    private var activeVibrator: Vibrator? = null

    /** @param on the desired motor state. */
    fun set(on: Boolean) {
        // "Off" maps to a null target, so the running motor is cancelled below.
        val target = if (on) vibrator() else null
        // A repeated call for the same motor is a no-op and does not restart the effect.
        if (target == activeVibrator) return
        // Cancelling before switching stops the phone motor when a controller takes over, and the
        // reverse.
        activeVibrator?.cancel()
        activeVibrator = target
        target?.vibrate(VibrationEffect.createOneShot(HOLD_MS, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    /**
     * Which motor wins, right now: a controller's first, else the phone's if allowed.
     * Discovered fresh every time ON fires, since a controller can attach after boot,
     * sleep, or reconnect.
     */
    private fun vibrator(): Vibrator? {
        controllerVibrator()?.let { return it }
        if (!phoneAllowed()) return null
        // API 31 added VibratorManager; older releases get the Vibrator service directly.
        val v = if (Build.VERSION.SDK_INT >= 31) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }
        // Devices without a motor still return a Vibrator, so hasVibrator filters them out.
        return v?.takeIf { it.hasVibrator() }
    }

    /** A motor on the first attached gamepad that has one. */
    private fun controllerVibrator(): Vibrator? = InputDevice.getDeviceIds().asSequence()
        .mapNotNull(InputDevice::getDevice)
        .filter { it.sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD }
        .map {
            // From API 31 an InputDevice exposes its motors through vibratorManager.
            if (Build.VERSION.SDK_INT >= 31) it.vibratorManager.defaultVibrator
            else @Suppress("DEPRECATION") it.vibrator
        }
        .firstOrNull { it.hasVibrator() }

    private companion object {
        /** How long one "on" runs before it stops by itself, bounding a leaked vibration. */
        const val HOLD_MS = 10_000L
    }
}
