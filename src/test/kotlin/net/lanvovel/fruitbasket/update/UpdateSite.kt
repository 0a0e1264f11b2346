package net.lanvovel.fruitbasket.update

import android.content.Context
import android.content.pm.PackageManager
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import net.lanvovel.fruitbasket.storage.Prefs
import org.robolectric.Shadows.shadowOf

/**
 * Test stand-in for the update site, on 127.0.0.1: the list, its minisign signature (signed by
 * Debian's minisign with the key in test resources update/) and the APKs. [pointAt] sets Prefs'
 * debug URL and key, as a run does, so Updater and MainActivity read from here.
 */
class UpdateSite : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val origin = "http://127.0.0.1:${server.address.port}"
    val listUrl = "$origin/update.json"

    /** What the site serves, by path; a missing path answers 404. */
    val files = ConcurrentHashMap<String, ByteArray>()

    /** The APK stops after this many bytes when set, as a dropped connection does. */
    @Volatile var dropAt: Int? = null

    init {
        files["/app.apk"] = res("app.apk")
        files["/other.apk"] = res("other.apk")
        server.createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            if (body == null) exchange.sendResponseHeaders(404, -1) else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                // An APK comes in two parts 150 ms apart, so the download reports progress between
                // them, or stops after the first when dropAt is set.
                val apk = exchange.requestURI.path.endsWith(".apk")
                val part = if (apk) dropAt ?: (body.size / 2) else body.size
                exchange.responseBody.write(body, 0, part)
                exchange.responseBody.flush()
                if (apk && dropAt == null) {
                    Thread.sleep(150)
                    exchange.responseBody.write(body, part, body.size - part)
                }
            }
            exchange.close()
        }
        server.start()
    }

    /** A list in the site's shape, offering app.apk as [versionCode]; each field can be changed. */
    fun manifest(
        versionCode: Long = 12, generated: String = "2030-01-02T03:04:05Z", schema: Int = 1,
        url: String = "$origin/app.apk", size: Long = files.getValue("/app.apk").size.toLong(),
        sha256: String = sha256(files.getValue("/app.apk")),
    ) = """{"schema":$schema,"generated":"$generated","versionName":"0.9.0","versionCode":$versionCode,""" +
        """"minSdk":26,"url":"$url","size":$size,"sha256":"$sha256","notes":"Saves load faster"}"""

    /** Serves [list] with its signature, or with none when [signed] is false. */
    fun publish(list: String = manifest(), signed: Boolean = true) {
        files["/update.json"] = list.toByteArray()
        if (signed) files["/update.json.minisig"] = minisign(list.toByteArray()) else files.remove("/update.json.minisig")
    }

    fun pointAt(prefs: Prefs) {
        prefs.debugUpdateUrl = listUrl
        prefs.debugUpdateKey = PUBLIC_KEY
    }

    override fun close() = server.stop(0)

    companion object {
        val PUBLIC_KEY = String(res("test.pub")).lines()[1]

        private fun res(name: String) = UpdateSite::class.java.getResource("/update/$name")!!.readBytes()

        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).toHex()

        fun minisign(data: ByteArray): ByteArray {
            val file = File.createTempFile("list", ".json").apply { writeBytes(data) }
            val key = File(UpdateSite::class.java.getResource("/update/test.key")!!.toURI()).path
            val run = ProcessBuilder("minisign", "-S", "-s", key, "-m", file.path).redirectErrorStream(true).start()
            val out = run.inputStream.readBytes()
            check(run.waitFor() == 0) { String(out) }
            return File(file.path + ".minisig").readBytes().also { file.delete(); File(file.path + ".minisig").delete() }
        }

        /** Signs the installed app with app.apk's key, as a build from the same release key is. */
        fun signInstalledAppLikeTheApk(context: Context) {
            val apk = File.createTempFile("app", ".apk").apply { writeBytes(res("app.apk")) }
            val pm = context.packageManager
            val flags = PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
            shadowOf(pm).getInternalMutablePackageInfo(context.packageName).signingInfo =
                pm.getPackageArchiveInfo(apk.path, flags)!!.signingInfo
            apk.delete()
        }
    }
}
