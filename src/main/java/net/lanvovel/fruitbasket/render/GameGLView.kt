package net.lanvovel.fruitbasket.render

import android.content.Context
import android.opengl.GLSurfaceView

import net.lanvovel.fruitbasket.core.CoreDisplay
import net.lanvovel.fruitbasket.core.CoreScreen
import net.lanvovel.fruitbasket.emulation.FrameStore

// Hosts GameRenderer and exposes its live settings as plain properties.
class GameGLView(context: Context, frames: FrameStore) : GLSurfaceView(context) {

    private val renderer = GameRenderer(frames)

    init {
        // OpenGL ES 3; EGL settings must precede setRenderer or GLSurfaceView throws.
        setEGLContextClientVersion(3)
        // RGBA8 with no depth/stencil.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0)
        // Keep the EGL context across pause/resume.
        setPreserveEGLContextOnPause(true)
        setRenderer(renderer)
        // Only valid after setRenderer starts the GL thread; draws every frame rather than on
        // request.
        renderMode = RENDERMODE_CONTINUOUSLY
    }

    /**
     * Passthroughs to the renderer; with continuous rendering a setter needs no redraw request.
     */
    var display: CoreDisplay? get() = renderer.display; set(v) { renderer.display = v }
    var mode: ScaleMode get() = renderer.mode; set(v) { renderer.mode = v }
    var par: Double get() = renderer.par; set(v) { renderer.par = v }
    var screens: List<CoreScreen> get() = renderer.screens; set(v) { renderer.screens = v }
    // Where the screens sit in the quad, and the quad→drawable map pen input reads back.
    var arrangement: ScreenArrangement get() = renderer.arrangement; set(v) { renderer.arrangement = v }
    var screenMap: ScreenMap? get() = renderer.screenMap; set(v) { renderer.screenMap = v }
    var onScale: ((Int) -> Unit)? get() = renderer.onScale; set(v) { renderer.onScale = v }
}
