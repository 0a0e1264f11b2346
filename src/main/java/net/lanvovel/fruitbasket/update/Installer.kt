package net.lanvovel.fruitbasket.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import java.io.File

/**
 * Hands a verified APK to Android's PackageInstaller. Each session's outcome comes back as a
 * broadcast, so every [Status] reaches the caller on the main thread.
 */
class Installer(context: Context) {
    private val context = context.applicationContext

    /** What Android said about one install session. */
    sealed interface Status {
        /** Android asks the user to confirm; [intent] opens its dialog. */
        data class NeedsUser(val intent: Intent) : Status
        data object Success : Status
        /** [aborted] is true when the user turned the dialog down; [code] is the session status. */
        data class Failure(val aborted: Boolean, val code: Int, val message: String?) : Status
    }

    /**
     * Writes [apk] into a new session for [packageName] and commits it. [onStatus] may run more
     * than once: NeedsUser, then the session's final Success or Failure.
     */
    fun install(apk: File, packageName: String, onStatus: (Status) -> Unit) {
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(packageName)
        val id = packageInstaller.createSession(params)
        val action = "${context.packageName}.INSTALL_STATUS.$id"
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                val status = when (code) {
                    PackageInstaller.STATUS_PENDING_USER_ACTION ->
                        Status.NeedsUser(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java) ?: return)
                    PackageInstaller.STATUS_SUCCESS -> Status.Success
                    else -> Status.Failure(
                        code == PackageInstaller.STATUS_FAILURE_ABORTED, code,
                        intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
                    )
                }
                // The session is over once it reports anything but a request for the user.
                if (status !is Status.NeedsUser) context.unregisterReceiver(this)
                onStatus(status)
            }
        }
        ContextCompat.registerReceiver(context, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
        packageInstaller.openSession(id).use { session ->
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // Mutable, so the installer can fill in the status extras.
            val sender = PendingIntent.getBroadcast(
                context, id, Intent(action).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(sender.intentSender)
        }
    }
}
