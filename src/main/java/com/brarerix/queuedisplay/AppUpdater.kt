/*
 * Checks a server config endpoint for a newer app version, asks the user to update, then downloads
 * the APK and hands it to the system installer. checkNow fetches on the single background executor
 * and returns the parsed UpdateInfo to the main thread, where promptUpdate shows a dialog.
 * Accepting the dialog runs startDownloadAndInstall, which checks install permission, downloads on
 * the same executor, and launches the installer back on the main thread. Two atomic flags keep
 * checks and installs from overlapping, and lastCheckAt throttles repeated checks.
 */
package com.brarerix.queuedisplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * 启动后检查版本，提示强制/可选更新并下载安装。
 */
object AppUpdater {

    private const val TAG = "AppUpdater"
    private const val DEFAULT_APK = "https://downloads.example/static/downloads/queuedisplay-latest.apk"
    /**
     * Thirty minutes (1,800,000 ms) must pass between unforced checks.
     */
    private const val MIN_CHECK_INTERVAL_MS = 30 * 60_000L

    /**
     * Config fetches and APK downloads share this one worker thread, so they run one at a time and
     * never in parallel.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Each flag is claimed with compareAndSet before work starts and is always cleared on the main
     * thread when the work ends, whether it succeeded or failed.
     */
    private val checking = AtomicBoolean(false)
    private val installing = AtomicBoolean(false)

    /**
     * Set when a check starts, not when it succeeds, so a failed check still delays the next
     * unforced one by the full interval.
     */
    @Volatile
    private var lastCheckAt = 0L

    /**
     * fetchUpdate sets force and required both to force_update OR update_required, so they always
     * agree; soft on its own gives a dismissable prompt.
     */
    data class UpdateInfo(
        val latestVersion: String,
        val force: Boolean,
        val title: String,
        val message: String,
        val apkUrl: String,
        val soft: Boolean,
        val required: Boolean,
    )

    /**
     * The delayed check is not forced, so it still respects the thirty-minute interval.
     */
    fun checkSoon(activity: Activity, prefs: DisplayPrefs, delayMs: Long = 2500L) {
        main.postDelayed({ checkNow(activity, prefs) }, delayMs)
    }

    fun checkNow(
        activity: Activity,
        prefs: DisplayPrefs,
        force: Boolean = false,
    ) {
        if (activity.isFinishing) return
        val now = System.currentTimeMillis()
        if (!force && now - lastCheckAt < MIN_CHECK_INTERVAL_MS) return
        // The interval test comes before this claim, and lastCheckAt is written only after it, so
        // a call turned away because a check is running does not reset the timer.
        if (!checking.compareAndSet(false, true)) return
        lastCheckAt = now

        // The base URL and version are read on the calling thread before the work moves to the
        // executor.
        val base = DisplayPrefs.normalizeBase(prefs.baseUrl)
        val currentVersion = BuildConfig.VERSION_NAME
        io.execute {
            val info = runCatching { fetchUpdate(base, currentVersion) }
                .onFailure { Log.w(TAG, "check failed", it) }
                .getOrNull()
            main.post {
                // The flag is cleared before the isFinishing test, so a closed activity cannot
                // leave it stuck; a failed fetch gives null and ends silently.
                checking.set(false)
                if (activity.isFinishing) return@post
                if (info == null) return@post
                if (!info.required && !info.soft) {
                    Log.i(TAG, "up to date current=$currentVersion latest=${info.latestVersion}")
                    return@post
                }
                promptUpdate(activity, info)
            }
        }
    }

    private fun fetchUpdate(baseUrl: String, currentVersion: String): UpdateInfo {
        val uri = Uri.parse("$baseUrl/api/v1/app/config/").buildUpon()
            .appendQueryParameter("platform", "android")
            .appendQueryParameter("app", "queuedisplay")
            .appendQueryParameter("app_version", currentVersion)
            .build()
        val conn = (URL(uri.toString()).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 20_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Client-App", "queuedisplay")
            setRequestProperty("X-Client-Channel", "queuedisplay")
            setRequestProperty("User-Agent", "BrarerixQueueDisplay/${BuildConfig.VERSION_NAME}")
        }
        try {
            val code = conn.responseCode
            // errorStream can be null, and then orEmpty turns the body into an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                error("HTTP $code $body")
            }
            val root = JSONObject(body)
            // A missing success field counts as true, and a false success is tolerated as long as
            // a data field is present.
            if (!root.optBoolean("success", true) && !root.has("data")) {
                error(root.optString("message", "config failed"))
            }
            // When there is no data object the root is read directly; a missing update object
            // makes every flag false, which checkNow logs as up to date.
            val data = root.optJSONObject("data") ?: root
            val update = data.optJSONObject("update") ?: JSONObject()
            val latest = update.optString("latest_version", "").trim()
            val force = update.optBoolean("force_update", false)
            val required = update.optBoolean("update_required", false)
            val soft = update.optBoolean("soft_update_available", false)
            // Source order is apk_url, then store_url only if it ends in .apk in any letter case,
            // and otherwise the built-in default.
            var apk = update.optString("apk_url", "").trim()
            if (apk.isBlank()) {
                val store = update.optString("store_url", "").trim()
                apk = if (store.lowercase().endsWith(".apk")) store else DEFAULT_APK
            }
            // Relative APK paths are resolved against the server base URL
            if (!apk.startsWith("http")) {
                // For example, base "B/" with apk "files/a.apk" becomes "B/files/a.apk", and
                // "/files/a.apk" gives the same result.
                apk = baseUrl.trimEnd('/') + if (apk.startsWith("/")) apk else "/$apk"
            }
            return UpdateInfo(
                latestVersion = latest.ifBlank { currentVersion },
                force = force || required,
                title = update.optString("title", "发现新版本").ifBlank { "发现新版本" },
                message = update.optString(
                    "message",
                    "建议更新叫号屏以获得播报与配对修复。",
                ).ifBlank { "建议更新叫号屏。" },
                apkUrl = apk,
                soft = soft,
                required = required || force,
            )
        } finally {
            conn.disconnect()
        }
    }

    private fun promptUpdate(activity: Activity, info: UpdateInfo) {
        val msg = buildString {
            append(info.message)
            append("\n\n")
            append("当前 ${BuildConfig.VERSION_NAME} → ${info.latestVersion}")
        }
        // A forced update gives a dialog that cannot be cancelled and has no "later" button, so
        // the only way out is to update.
        val builder = AlertDialog.Builder(activity)
            .setTitle(info.title)
            .setMessage(msg)
            .setCancelable(!info.force)
            .setPositiveButton("立即更新") { _, _ ->
                startDownloadAndInstall(activity, info.apkUrl)
            }
        if (!info.force) {
            builder.setNegativeButton("稍后", null)
        }
        builder.show()
    }

    private fun startDownloadAndInstall(activity: Activity, apkUrl: String) {
        if (!installing.compareAndSet(false, true)) return
        // Without install permission the flag is released right away and the user is sent to
        // settings, so tapping update again retries after permission is granted.
        if (!canInstallPackages(activity)) {
            installing.set(false)
            Toast.makeText(activity, R.string.update_need_permission, Toast.LENGTH_LONG).show()
            openInstallPermissionSettings(activity)
            return
        }
        Toast.makeText(activity, R.string.update_downloading, Toast.LENGTH_SHORT).show()
        io.execute {
            try {
                val apkFile = downloadApk(activity, apkUrl)
                main.post {
                    // installing is cleared before the installer launches; a failure there is
                    // reported in a toast rather than rethrown.
                    installing.set(false)
                    try {
                        launchInstaller(activity, apkFile)
                    } catch (e: Throwable) {
                        Log.w(TAG, "launch installer failed", e)
                        Toast.makeText(
                            activity,
                            e.message ?: activity.getString(R.string.update_failed),
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            } catch (e: Throwable) {
                main.post {
                    installing.set(false)
                    Log.w(TAG, "download failed", e)
                    Toast.makeText(
                        activity,
                        e.message ?: activity.getString(R.string.update_failed),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    /**
     * Fixed file names mean each download replaces the previous one in cache/updates.
     */
    private fun downloadApk(context: Context, apkUrl: String): File {
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val out = File(dir, "brarerix-queuedisplay-update.apk")
        val part = File(dir, "brarerix-queuedisplay-update.apk.part")
        // A leftover partial file from an interrupted run is removed so the new download starts
        // clean.
        if (part.exists()) part.delete()
        val conn = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 300_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/vnd.android.package-archive,*/*")
            instanceFollowRedirects = true
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) error("下载失败 HTTP $code")
            conn.inputStream.use { input ->
                FileOutputStream(part).use { output ->
                    input.copyTo(output, 65536)
                    output.flush()
                }
            }
            // A body under 1024 bytes is treated as an error page or truncated file rather than a
            // package.
            if (part.length() < 1024) {
                part.delete()
                error("安装包无效")
            }
            if (out.exists()) out.delete()
            // If the rename fails, the file is copied over the target instead, so a completed
            // download is never discarded.
            if (!part.renameTo(out)) {
                part.copyTo(out, overwrite = true)
                part.delete()
            }
            return out
        } finally {
            conn.disconnect()
        }
    }

    private fun launchInstaller(context: Context, apkFile: File) {
        // getUriForFile throws unless a FileProvider with this authority covers the cache updates
        // path; startDownloadAndInstall catches that and shows it in a toast.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK lets a non-activity context start the installer, and the read grant lets
            // the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }

    private fun canInstallPackages(context: Context): Boolean {
        // Before API 26 there is no per-app install permission, so the check always passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return context.packageManager.canRequestPackageInstalls()
    }

    private fun openInstallPermissionSettings(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Any failure to open the settings screen is swallowed, so the permission toast is the
        // only feedback.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
            )
        }
    }
}
