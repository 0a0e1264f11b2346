package net.lanvovel.fruitbasket.play

import android.content.Context
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import net.lanvovel.fruitbasket.core.InputMask

/**
 * Reads the connected gamepad and turns it into an [InputMask] and raw axis values.
 *
 * The host activity forwards the pad's key and motion events.
 *
 * Picks one controller at a time (the first that [ConnectionPolicy] accepts) and
 * ignores events from any other device.
 */
class ControllerInput(context: Context) : InputManager.InputDeviceListener {

    /** Fires on pad activity. */
    var onActivity: (() -> Unit)? = null

    /** A controller appeared/disappeared; `null` = gone. */
    var onConnection: ((name: String?) -> Unit)? = null

    /** Raw axis values, sent when they change. */
    var onAxes: ((ShortArray) -> Unit)? = null

    /** Current button mask, sent when it changes. */
    var onMask: ((InputMask) -> Unit)? = null

    /** The controller's pause button was pressed. */
    var onMenu: (() -> Unit)? = null

    /** When on, the left stick drives the digital dpad. */
    var sticksAsDpad: Boolean = true
        set(v) { field = v; republish() }

    /** True when the active pad reports a Mode button. */
    var homePad = false
        private set

    private val input = context.getSystemService(InputManager::class.java)!!
    private val main = Handler(Looper.getMainLooper())
    private var activeId: Int? = null

    var connectedName: String? = null
        private set

    private var pad = PadSnapshot()
    /** PlayStation pad; also publishes raw axes. */
    var ps1 = false
        set(v) { field = v; republish() }
    /** PSP pad. */
    var psp = false
        set(v) { field = v; republish() }
    /** Nintendo 64 pad. */
    var n64 = false
        set(v) { field = v; republish() }
    /** Passed to [ControllerMapping] when building the mask. */
    var service = false
        set(v) { field = v; republish() }
    /** When on, publish raw axis values. */
    var publishAxes = false
        set(v) { field = v; republish() }

    private var lastMask = InputMask.NONE
    private var lastAxes = ShortArray(4)

    fun start() {
        // Hotplug callbacks are delivered through the main-looper handler.
        input.registerInputDeviceListener(this, main)
        pickController()
    }

    fun stop() {
        input.unregisterInputDeviceListener(this)
        // With no active id, onKey and onMotion reject every event until start picks again.
        activeId = null
        connectedName = null
    }

    // --- device enumeration / hotplug ------------------------------------------

    override fun onInputDeviceAdded(deviceId: Int) = pickController()
    override fun onInputDeviceRemoved(deviceId: Int) = pickController()
    override fun onInputDeviceChanged(deviceId: Int) = pickController()

    private fun pickController() {
        val d = input.inputDeviceIds.asSequence()
            .mapNotNull { input.getInputDevice(it) }
            .firstOrNull(ConnectionPolicy::counts)
        // Only a change of chosen device, including to none, resets state; picking the same device
        // again keeps held buttons.
        if (d?.id != activeId) {
            activeId = d?.id
            connectedName = d?.name
            // hasKeys gives one flag per keycode asked; no device or no flag reads as false.
            homePad = d?.hasKeys(KeyEvent.KEYCODE_BUTTON_MODE)?.firstOrNull() == true
            // The old pad is cleared first so buttons held on it show as released in the mask sent
            // next.
            pad = PadSnapshot()
            publish(InputMask.NONE)
            onConnection?.invoke(connectedName)
        }
    }

    // --- key events -------------------------------------------------------------

    /** Returns true when the event was from our pad and was consumed. */
    fun onKey(event: KeyEvent): Boolean {
        // Events from other devices stay unconsumed for the host to handle.
        if (event.deviceId != activeId) return false
        val down = when (event.action) {
            KeyEvent.ACTION_DOWN -> true
            KeyEvent.ACTION_UP -> false
            else -> return false
        }
        // Which key means "pause" depends on the console and on whether the pad
        // has a Mode button.
        if (event.keyCode == ControllerMapping.pauseKey(ps1 || psp || n64, homePad)) {
            // Only the first down fires, so holding pause opens the menu once; the release is
            // consumed too.
            if (down && event.repeatCount == 0) onMenu?.invoke()
            return true
        }
        pad = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> pad.copy(dpadY = if (down) 1f else 0f)
            // Up is +1, matching the negated Y axes in onMotion. Releasing either key zeroes the
            // axis even if the opposite key is still held.
            KeyEvent.KEYCODE_DPAD_DOWN -> pad.copy(dpadY = if (down) -1f else 0f)
            KeyEvent.KEYCODE_DPAD_LEFT -> pad.copy(dpadX = if (down) -1f else 0f)
            KeyEvent.KEYCODE_DPAD_RIGHT -> pad.copy(dpadX = if (down) 1f else 0f)
            KeyEvent.KEYCODE_BUTTON_X -> pad.copy(west = down)
            KeyEvent.KEYCODE_BUTTON_Y -> pad.copy(north = down)
            KeyEvent.KEYCODE_BUTTON_A -> pad.copy(south = down)
            KeyEvent.KEYCODE_BUTTON_B -> pad.copy(east = down)
            KeyEvent.KEYCODE_BUTTON_L1 -> pad.copy(leftShoulder = down)
            KeyEvent.KEYCODE_BUTTON_R1 -> pad.copy(rightShoulder = down)
            // Digital triggers set the analog trigger value fully on or off.
            KeyEvent.KEYCODE_BUTTON_L2 -> pad.copy(leftTrigger = if (down) 1f else 0f)
            KeyEvent.KEYCODE_BUTTON_R2 -> pad.copy(rightTrigger = if (down) 1f else 0f)
            KeyEvent.KEYCODE_BUTTON_THUMBL -> pad.copy(leftStickClick = down)
            KeyEvent.KEYCODE_BUTTON_THUMBR -> pad.copy(rightStickClick = down)
            KeyEvent.KEYCODE_BUTTON_START -> pad.copy(menu = down)
            KeyEvent.KEYCODE_BUTTON_SELECT -> pad.copy(options = down)
            else -> return false
        }
        // Every consumed key, release included, counts as activity.
        onActivity?.invoke()
        publish(currentMask())
        return true
    }

    // --- motion (sticks + triggers) ---------------------------------------------

    fun onMotion(event: MotionEvent): Boolean {
        if (event.deviceId != activeId) return false
        if (event.action != MotionEvent.ACTION_MOVE) return false

        // Each move replaces the dpad values with the hat axes, overriding any set by dpad keys.
        // An axis the event lacks reads as 0, and Y axes are negated so up is positive.
        pad = pad.copy(
            dpadX = event.getAxisValue(MotionEvent.AXIS_HAT_X),
            dpadY = -event.getAxisValue(MotionEvent.AXIS_HAT_Y),
            stickX = event.getAxisValue(MotionEvent.AXIS_X),
            stickY = -event.getAxisValue(MotionEvent.AXIS_Y),
            rightStickX = event.getAxisValue(MotionEvent.AXIS_Z),
            rightStickY = -event.getAxisValue(MotionEvent.AXIS_RZ),
            // Pads report triggers on either the trigger or the brake/gas axes.
            leftTrigger = maxOf(
                event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_BRAKE),
            ),
            rightTrigger = maxOf(
                event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_GAS),
            ),
        )
        val mask = currentMask()
        // Stick movement that leaves the mask unchanged does not count as activity.
        if (mask != lastMask) onActivity?.invoke()
        publish(mask)
        return true
    }

    // --- helpers ----------------------------------------------------------------

    private fun currentMask(): InputMask =
        ControllerMapping.mask(pad, ps1, sticksAsDpad, homePad, service, psp, n64)

    /** A flag that changes the published shape was set; resend the current pad. */
    private fun republish() { publish(currentMask()) }

    /**
     * lastAxes starts as four zeros, so a resting pad sends no axes at first. Axes go out before
     * the mask.
     */
    private fun publish(mask: InputMask) {
        // Raw axes go out only for a PS1 pad or when axis publishing is on, and
        // only when they changed.
        if (ps1 || publishAxes) ControllerMapping.axes(pad).let { raw ->
            if (!raw.contentEquals(lastAxes)) { lastAxes = raw; onAxes?.invoke(raw) }
        }
        // Repeated masks are dropped, so resetting to NONE when already NONE sends nothing.
        if (mask != lastMask) {
            lastMask = mask
            onMask?.invoke(mask)
        }
    }
}
