package net.lanvovel.fruitbasket.render

import android.opengl.GLES30
import android.opengl.GLSurfaceView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.roundToInt
import net.lanvovel.fruitbasket.core.CoreDisplay
import net.lanvovel.fruitbasket.core.CoreScreen
import net.lanvovel.fruitbasket.emulation.FrameStore
import net.lanvovel.fruitbasket.layout.Box

/**
 * Draws the newest [FrameStore] frame with OpenGL ES 3 on the GL thread: the frame is uploaded
 * to one texture and each screen's part of it is drawn into its rect from [ScreenLayout.fit].
 *
 * The settings are written on the main thread and read on the GL thread, hence volatile. The
 * layout goes out through [screenMap] and the integer scale through [onScale] (called on the GL
 * thread, only when it changes).
 */
class GameRenderer(private val frames: FrameStore) : GLSurfaceView.Renderer {
    @Volatile var display: CoreDisplay? = null
    @Volatile var mode: ScaleMode = ScaleMode.INTEGER
    /** Pixel aspect: the width of one core pixel in heights. */
    @Volatile var par: Double = 1.0
    /** The core's screens within the frame; empty means the whole frame is one screen. */
    @Volatile var screens: List<CoreScreen> = emptyList()
    @Volatile var arrangement: ScreenArrangement = ScreenArrangement.STACKED
    @Volatile var screenMap: ScreenMap? = null
    @Volatile var onScale: ((Int) -> Unit)? = null

    private var program = 0
    private var texture = 0
    private var viewWidth = 0
    private var viewHeight = 0
    /** Generation of the frame in the texture, and its size. */
    private var generation = 0L
    private var frameWidth = 0
    private var frameHeight = 0
    private var textureWidth = 0
    private var textureHeight = 0
    private var lastScale = -1
    /** One quad: x, y, s, t per corner, in strip order. */
    private val quad: FloatBuffer =
        ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // A new context holds nothing, so the texture is refilled by the next frame.
        generation = 0L
        textureWidth = 0
        textureHeight = 0
        val vs = shader(GLES30.GL_VERTEX_SHADER, VERTEX)
        val fs = shader(GLES30.GL_FRAGMENT_SHADER, FRAGMENT)
        program = GLES30.glCreateProgram()
        GLES30.glAttachShader(program, vs)
        GLES30.glAttachShader(program, fs)
        // Fixed attribute slots, so no location needs looking up.
        GLES30.glBindAttribLocation(program, 0, "aPos")
        GLES30.glBindAttribLocation(program, 1, "aTex")
        GLES30.glLinkProgram(program)
        // The program keeps them; they go once it does.
        GLES30.glDeleteShader(vs)
        GLES30.glDeleteShader(fs)
        val ids = IntArray(1)
        GLES30.glGenTextures(1, ids, 0)
        texture = ids[0]
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture)
        // Nearest keeps hard pixel edges; clamping keeps a screen's edge from bleeding into the next.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 4)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
        GLES30.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES30.glClearColor(0f, 0f, 0f, 1f)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture)
        generation = frames.read(generation) { src, w, h -> upload(src, w, h) }
        // Nothing to lay out until the first frame arrives.
        if (frameWidth <= 0 || viewWidth <= 0 || viewHeight <= 0) return

        val (shown, sources) = screensToShow()
        val layout = ScreenLayout.fit(shown, arrangement, viewWidth.toDouble(), viewHeight.toDouble(), mode)
        screenMap?.update(layout, viewWidth, viewHeight)
        if (layout.scale != lastScale) {
            lastScale = layout.scale
            onScale?.invoke(layout.scale)
        }

        GLES30.glUseProgram(program)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glEnableVertexAttribArray(1)
        // fit keeps input order, so placement i shows source i.
        layout.placements.forEachIndexed { i, p -> drawQuad(p.rect, sources[i]) }
    }

    /**
     * The screens to lay out, in view-sized units, each with its source rect in the frame. A single
     * screen takes the display's logical size stretched by [par]; the core's own screens keep
     * their pixel sizes.
     */
    private fun screensToShow(): Pair<List<CoreScreen>, List<CoreScreen>> {
        val own = screens
        if (own.isNotEmpty()) return own to own
        val (lw, lh) = display?.logicalSize(frameWidth, frameHeight) ?: (frameWidth to frameHeight)
        val shown = CoreScreen(0, 0, maxOf(1, (lw * par).roundToInt()), lh, false)
        return listOf(shown) to listOf(CoreScreen(0, 0, frameWidth, frameHeight, false))
    }

    /** Copy a frame into the texture, reallocating it only when the size changes. */
    private fun upload(src: ByteBuffer, w: Int, h: Int) {
        if (w != textureWidth || h != textureHeight) {
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, w, h, 0,
                GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, src)
            textureWidth = w
            textureHeight = h
        } else {
            GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, w, h,
                GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, src)
        }
        frameWidth = w
        frameHeight = h
    }

    /** Draw [source] (frame pixels) into [rect] (view pixels, y down). */
    private fun drawQuad(rect: Box, source: CoreScreen) {
        // View pixels to clip space, flipping y so the top of the rect is up.
        val l = rect.minX / viewWidth * 2f - 1f
        val r = rect.maxX / viewWidth * 2f - 1f
        val t = 1f - rect.minY / viewHeight * 2f
        val b = 1f - rect.maxY / viewHeight * 2f
        // Texture rows start at the frame's top line, so t = 0 is the top.
        val s0 = source.x.toFloat() / frameWidth
        val s1 = (source.x + source.width).toFloat() / frameWidth
        val t0 = source.y.toFloat() / frameHeight
        val t1 = (source.y + source.height).toFloat() / frameHeight
        quad.clear()
        quad.put(floatArrayOf(l, t, s0, t0, l, b, s0, t1, r, t, s1, t0, r, b, s1, t1))
        quad.position(0)
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 16, quad)
        quad.position(2)
        GLES30.glVertexAttribPointer(1, 2, GLES30.GL_FLOAT, false, 16, quad)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun shader(type: Int, source: String): Int {
        val s = GLES30.glCreateShader(type)
        GLES30.glShaderSource(s, source)
        GLES30.glCompileShader(s)
        return s
    }

    private companion object {
        const val VERTEX = """#version 300 es
in vec2 aPos;
in vec2 aTex;
out vec2 vTex;
void main() { vTex = aTex; gl_Position = vec4(aPos, 0.0, 1.0); }
"""
        const val FRAGMENT = """#version 300 es
precision mediump float;
uniform sampler2D uFrame;
in vec2 vTex;
out vec4 color;
void main() { color = texture(uFrame, vTex); }
"""
    }
}
