package net.lanvovel.fruitbasket.play

import android.view.InputDevice

/**
 * What a connected device counts as for controller auto-swap.
 *
 * An input peripheral counts when it reports a gamepad or joystick source, but
 * not a virtual one, and not one named as a keyboard or a mouse.
 *
 * Pure decision on primitives so it can be checked without Android's [InputDevice].
 */
object ConnectionPolicy {
    /** True if a device with these attributes should switch to the controller layout. */
    fun counts(sources: Int, isVirtual: Boolean, name: String?): Boolean {
        // Virtual devices never count, whatever sources they report.
        if (isVirtual) return false
        // Every bit of the constant must be set; sharing only its class bit is not enough.
        val isGamepad = sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD
        val isJoystick = sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK
        if (!isGamepad && !isJoystick) return false

        // Keyboards and mice can report gamepad-like sources; tell them apart by name.
        val lowered = name.orEmpty().lowercase()
        // A null name reads as empty and so counts.
        return !("keyboard" in lowered || "mouse" in lowered)
    }

    /** Convenience overload reading a live [InputDevice]. */
    fun counts(device: InputDevice): Boolean =
        counts(device.sources, device.isVirtual, device.name)
}
