package net.lanvovel.fruitbasket

import android.os.ParcelFileDescriptor
import java.util.Collections
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

/**
 * Robolectric's ParcelFileDescriptor.detachFd() fails on a JVM (it reaches libcore). This shadow,
 * applied to every test in robolectric.properties, hands out the real fd of the shadow's file and
 * keeps that file referenced for good, so neither close() nor a cleaner closes the fd the native
 * side now owns. Reading FileDescriptor.fd needs --add-opens java.base/java.io in surefire's argLine.
 */
@Implements(ParcelFileDescriptor::class)
class DetachableShadowParcelFileDescriptor : ShadowParcelFileDescriptor() {
    companion object {
        private val kept: MutableList<Any> = Collections.synchronizedList(ArrayList())
    }

    private var detached = false

    @Implementation
    protected fun detachFd(): Int {
        val fd = getFd()
        detached = true
        kept += this
        return fd
    }

    @Implementation
    override fun close() {
        if (!detached) super.close()
    }
}
