package net.lanvovel.fruitbasket.render

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Pure conversion of raw RGBA8 frames to bitmaps and PNG bytes.
 *
 *  - [bitmap] wraps a frame in an `ARGB_8888` `Bitmap` — whose in-memory layout is RGBA byte
 *    order — so `copyPixelsFromBuffer` is a straight read with no per-pixel channel swap.
 *    [png] then encodes it via the platform codec.
 */
object Thumbnail {
    /**
     * Build a bitmap from a frame's raw RGBA8 [rgba] (`width * height * 4` bytes),
     * optionally resized to [scaledTo] `(w, h)`. Returns null on non-positive dimensions or a
     * buffer that is too short.
     */
    fun bitmap(rgba: ByteBuffer, width: Int, height: Int, scaledTo: Pair<Int, Int>? = null): Bitmap? {
        if (width <= 0 || height <= 0 || rgba.remaining() < width * height * 4) return null
        val source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // copyPixelsFromBuffer advances the buffer it reads; the duplicate leaves the caller's
        // position unchanged.
        source.copyPixelsFromBuffer(rgba.duplicate())
        if (scaledTo == null) return source
        val (w, h) = scaledTo
        if (w == width && h == height) return source
        // No filtering: nearest-neighbour keeps hard pixel edges.
        val scaled = Bitmap.createScaledBitmap(source, w, h, false)
        // createScaledBitmap can return the source itself; recycling it then would recycle the
        // result.
        if (scaled !== source) source.recycle()
        return scaled
    }

    /** PNG-encode [bitmap]. Lossless regardless of quality; `100` is the codec's "max". */
    fun png(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.toByteArray()
        }
}
