package net.lanvovel.fruitbasket.update

import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.SigningInfo
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers

/*
 * Test-side shadows that let Android's own APK check and installer session run under Robolectric,
 * applied with @Config(shadows = [...]) by the update tests.
 */

/**
 * Android digests an APK's signed contents through a memory map, which a JVM refuses the framework;
 * this reads the same range from the file instead.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ApkDigestShadow {
    @RealObject private lateinit var real: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val buffer = ByteBuffer.allocate(size)
        FileInputStream(ReflectionHelpers.getField<FileDescriptor>(real, "mFd")).channel
            .read(buffer, ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset)
        buffer.flip()
        digester.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }
            .invoke(digester, buffer)
    }
}

/** Robolectric's SigningInfo forgets the signers an APK was parsed with; this one keeps Android's. */
@Implements(SigningInfo::class)
class ParsedSigningInfoShadow

/**
 * Robolectric answers a commit at once with a status-less broadcast; here the session keeps its
 * status sender for the test, which answers as Android would.
 */
@Implements(PackageInstaller.Session::class)
class InstallSessionShadow : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        committed += statusReceiver
    }

    companion object {
        val committed: MutableList<IntentSender> = java.util.Collections.synchronizedList(ArrayList())
    }
}
