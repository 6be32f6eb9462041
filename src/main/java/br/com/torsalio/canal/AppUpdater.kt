/*
 * Checks a JSON metadata document at an HTTP or HTTPS address and, when it announces a higher
 * versionCode, downloads the linked APK, verifies it, and opens the Android installer on it. check
 * fetches the metadata on a worker thread through work and asks the user to confirm; the confirm
 * button calls download, which verifies size, SHA-256, package name, version and signing
 * certificates. Only then does download set pending and call install. The busy flag keeps a second
 * check or download from starting while one is running. When install permission is missing,
 * install opens the system setting, and resumeInstall retries afterwards.
 */
package br.com.torsalio.canal

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

internal class AppUpdater(private val activity: Activity) {
    /**
     * Set in work before the thread starts and cleared only on the UI thread after the task ends;
     * a call made while it is true is dropped, not queued.
     */
    private var busy = false
    /**
     * The verified app.apk file, set on the worker thread just before install is posted; install
     * returns at once while it is null.
     */
    private var pending: File? = null

    /**
     * Accepts only http or https URLs with a host, no user-info part and no fragment; a failed
     * require carries the message that check shows.
     */
    private fun address(value: String): URL = URL(value.trim()).also {
        require(it.protocol in arrayOf("http", "https") && it.host.isNotBlank() &&
            it.userInfo == null && it.ref == null) {
            "Informe um endereço HTTP ou HTTPS válido para o arquivo de atualização."
        }
    }

    /**
     * Reading responseCode sends the request, so the connection is already open when it is
     * returned. With redirects off, a 301 or 302 fails the 200 test as an IOException.
     */
    private fun connection(url: URL): HttpURLConnection = (url.openConnection() as HttpURLConnection).also {
        it.connectTimeout = 10000
        it.readTimeout = 30000
        it.instanceFollowRedirects = false
        it.setRequestProperty("Cache-Control", "no-cache")
        val code = it.responseCode
        if (code != 200) { it.disconnect(); throw IOException("Sem conexão. Tente novamente.") }
    }

    private fun message(value: String) {
        // A dialog is skipped when the activity is finishing or destroyed, since there is no
        // window to attach it to.
        if (!activity.isFinishing && !activity.isDestroyed) {
            AlertDialog.Builder(activity).setTitle("Atualização").setMessage(value)
                .setPositiveButton("OK", null).show()
        }
    }

    /**
     * With quiet set there is neither a progress dialog nor an error dialog. An IOException shows
     * the connection message, and other exceptions show their own text, such as the require
     * messages, or a generic fallback when that text is null.
     */
    private fun work(label: String, quiet: Boolean = false, task: () -> Unit) {
        if (busy) return
        busy = true
        val dialog = if (quiet) null else ProgressDialog(activity).apply {
            setMessage(label); setCancelable(false); show()
        }
        Thread {
            try { task() } catch (e: Exception) {
                if (!quiet) activity.runOnUiThread {
                    message(if (e is IOException) "Sem conexão. Tente novamente." else e.message ?: "Não foi possível atualizar. Tente novamente.")
                }
            } finally { activity.runOnUiThread { busy = false; if (!activity.isDestroyed) dialog?.dismiss() } }
        }.start()
    }

    /**
     * automatic runs work quietly and also hides the "already up to date" note, but an invalid
     * address is still reported.
     */
    fun check(value: String, automatic: Boolean = false) {
        val endpoint = try { address(value) } catch (e: Exception) { message(e.message ?: "Endereço inválido"); return }
        work("Consultando atualização…", automatic) {
            val conn = connection(endpoint)
            val raw = try {
                conn.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = input.read(buffer); if (read < 0) break
                        // Caps the metadata at 64 KiB: sixteen full 4096-byte reads total exactly
                        // 65536 and pass, while one more byte fails.
                        require(output.size() + read <= 64 * 1024) { "Arquivo de versão inválido." }
                        output.write(buffer, 0, read)
                    }
                    output.toString("UTF-8")
                }
            } finally { conn.disconnect() }
            val metadata = JSONObject(raw)
            val version = metadata.getInt("versionCode")
            val name = metadata.getString("versionName")
            val current = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
            // Equal codes count as current, so published 41 against installed 41 stops here.
            if (version <= current) {
                if (!automatic) activity.runOnUiThread {
                    message("Você já usa a versão mais recente disponível ($current).")
                }
                return@work
            }
            // apkUrl is resolved against the metadata URL, so a relative value like "app.apk"
            // works, and the result is validated again by address.
            val apk = address(URL(endpoint, metadata.getString("apkUrl")).toString())
            // Lowercased first, so uppercase hex from the server passes the 64-digit check and
            // later equals the lowercase computed digest.
            val hash = metadata.getString("sha256").lowercase()
            require(hash.matches(Regex("[0-9a-f]{64}"))) { "A versão publicada não contém um SHA-256 válido." }
            activity.runOnUiThread {
                // The confirm button runs later on the UI thread, after busy has been cleared, so
                // the new work call for download is not dropped.
                if (!activity.isFinishing && !activity.isDestroyed) AlertDialog.Builder(activity)
                    .setTitle("Nova versão $name")
                    .setMessage("Baixar e instalar a atualização? Seus dados e configurações serão mantidos. O Android pedirá a confirmação da instalação.")
                    .setNegativeButton("Não", null)
                    .setPositiveButton("Sim, atualizar") { _, _ -> download(apk, hash, version) }.show()
            }
        }
    }

    private fun download(url: URL, expectedHash: String, version: Int) {
        work("Baixando e verificando o aplicativo…") {
            val folder = File(activity.cacheDir, "updates").apply { mkdirs() }
            // Data goes to download.part and becomes app.apk only after every check passes; the
            // outer finally deletes the part file on any failure.
            val part = File(folder, "download.part"); val target = File(folder, "app.apk")
            try {
                val conn = connection(url)
                val digest = MessageDigest.getInstance("SHA-256")
                try {
                    conn.inputStream.use { input ->
                        part.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024); var total = 0L
                            while (true) {
                                val read = input.read(buffer); if (read < 0) break
                                // The limit of 104857600 bytes is checked after each read, so an
                                // oversized file is stopped partway through the download.
                                total += read; require(total <= 100L * 1024 * 1024) { "APK excede o limite de 100 MB." }
                                digest.update(buffer, 0, read); output.write(buffer, 0, read)
                            }
                            require(total > 0) { "O servidor retornou um APK vazio." }
                        }
                    }
                } finally { conn.disconnect() }
                // Each byte becomes two lowercase hex digits; a byte of -1 formats as "ff".
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                require(actual == expectedHash) { "O download não corresponde ao arquivo publicado. Tente novamente." }
                val pm = activity.packageManager
                val archive = pm.getPackageArchiveInfo(part.absolutePath, PackageManager.GET_SIGNATURES)
                    ?: throw IllegalStateException("O arquivo recebido não é um APK válido.")
                val installed = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
                // The archive version must equal the version announced in the metadata and still
                // be above the installed version at the time of the check.
                require(archive.packageName == activity.packageName && archive.versionCode == version && version > installed.versionCode) {
                    "APK incompatível com este aplicativo ou versão incorreta."
                }
                // Compares sets of SHA-256 hashes of the certificates. An archive with no
                // signatures is rejected even though the installed set might also be empty.
                fun signatures(info: PackageInfo) = info.signatures.orEmpty().map { signature ->
                    MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
                }.toSet()
                require(signatures(archive).isNotEmpty() && signatures(archive) == signatures(installed)) {
                    "O APK não foi assinado com a mesma chave deste aplicativo."
                }
                // Any earlier app.apk is removed before the rename.
                target.delete(); require(part.renameTo(target)) { "Não foi possível preparar o instalador." }
                pending = target
                // If the activity has gone, pending stays set for a later resumeInstall.
                activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) install() }
            } finally { part.delete() }
        }
    }

    private fun install() {
        if (pending == null) return
        // Without permission, the settings screen is opened with request code 909 and no installer
        // is started.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(activity).setTitle("Autorizar atualização")
                .setMessage("O Android precisa da sua autorização para este aplicativo abrir o instalador. Ative a opção para esta fonte e volte ao aplicativo.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Abrir configuração") { _, _ ->
                    try {
                        activity.startActivityForResult(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")), 909)
                    } catch (e: Exception) { message("Abra as configurações do Android e autorize a instalação por este aplicativo.") }
                }.show()
            return
        }
        try {
            // The file is named by the package-based ".updates" authority and the app.apk name
            // that download writes; read permission is granted to the installer through the intent
            // flag.
            val uri = Uri.parse("content://${activity.packageName}.updates/app.apk")
            activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: Exception) { message("Não foi possível abrir o instalador do Android.") }
    }

    fun resumeInstall() {
        // install still returns silently if no verified APK is pending.
        if (activity.packageManager.canRequestPackageInstalls()) install()
        else message("A instalação não foi autorizada. Você pode tentar novamente depois.")
    }
}
