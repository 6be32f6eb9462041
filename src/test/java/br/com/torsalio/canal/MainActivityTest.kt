/*
 * Runs MainActivity end to end under Robolectric against a local HTTP server that answers with
 * either the metadata JSON or the APK bytes. Each check fills the address field, clicks the
 * button, idles the main looper until the progress dialog closes, and reads the newest dialog.
 * Tests steer the updater into each outcome by changing the server status, the published metadata
 * and the registered archive info between checks.
 */
package br.com.torsalio.canal

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

// The update host is a local HttpServer. Robolectric can't read an APK's certificates, so the
// archive's PackageInfo and the installed signatures are registered with the package manager.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val apk = "conteúdo do APK 2.0".toByteArray()
    private val requests = AtomicInteger()
    private var status = 200
    private var metadata = ""
    private lateinit var server: HttpServer
    private lateinit var address: String
    private val app = RuntimeEnvironment.getApplication()
    private val packages = shadowOf(app.packageManager)

    @Before
    fun start() {
        // Port 0 lets the system pick a free port, which is read back into address after the
        // server starts.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests.incrementAndGet()
            // Any path ending in .apk, such as the app.apk named by publish, gets the APK bytes,
            // and every other path gets the metadata.
            val body = if (exchange.requestURI.path.endsWith(".apk")) apk else metadata.toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        address = "http://127.0.0.1:${server.address.port}/versao.json"
        // The default archive registered next carries the same signature and version 2, so an
        // untouched setup gets as far as the installer.
        packages.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0102"))
        archive(2, "0102")
    }

    @After
    fun stop() = server.stop(0)

    private fun publish(version: Int, hash: String = sha256(apk)) {
        metadata = """{"versionCode":$version,"versionName":"$version.0","apkUrl":"app.apk","sha256":"$hash"}"""
    }

    /**
     * The info is keyed by the absolute path of updates/download.part, so it describes whatever
     * archive is read from there. Its version and key let a test force a mismatch.
     */
    private fun archive(version: Int, key: String) = packages.setPackageArchiveInfo(
        File(app.cacheDir, "updates/download.part").absolutePath,
        PackageInfo().apply { packageName = app.packageName; versionCode = version; signatures = arrayOf(Signature(key)) })

    /**
     * Produces lowercase hex with two digits per byte, so a byte of 10 becomes 0a.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun views(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    private fun waitFor(done: () -> Boolean) {
        // Runs at most 1000 rounds of about 10 ms each, roughly ten seconds. Each round idles the
        // main looper so that callbacks posted to it run.
        repeat(1000) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
        fail("O atualizador não terminou.")
    }

    // Waits for the running job's progress dialog to close and returns the newest dialog.
    private fun settle(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        val progress = ShadowDialog.getLatestDialog() as? ProgressDialog
        // If the newest dialog isn't a ProgressDialog, progress is null and the wait ends at once.
        waitFor { progress?.isShowing != true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun check(activity: Activity, value: String = address): AlertDialog {
        (views(activity).getChildAt(0) as EditText).setText(value)
        // Child 0 is the address field and child 1 is the button, the order in which MainActivity
        // adds them.
        views(activity).getChildAt(1).performClick()
        return settle()
    }

    private fun press(dialog: AlertDialog, button: Int): AlertDialog {
        dialog.getButton(button).performClick()
        return settle()
    }

    private fun title(dialog: AlertDialog) = shadowOf(dialog).title.toString()

    private fun message(dialog: AlertDialog) = shadowOf(dialog).message.toString()

    @Test
    fun checkByHandSavesTheAddressThatTheNextLaunchChecksSilently() {
        publish(1)
        val reply = check(launch())
        assertEquals("Você já usa a versão mais recente disponível (1).", message(reply))

        // The first launch had no saved address and made no request of its own. This launch
        // restores the field and checks silently, which brings the count to 2.
        val again = launch()
        assertEquals(address, (views(again).getChildAt(0) as EditText).text.toString())
        waitFor { requests.get() == 2 }
        // Idling a while longer gives any dialog from the silent check time to show. The latest
        // dialog staying the old reply shows that an up-to-date result is not announced.
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertSame(reply, ShadowDialog.getLatestDialog())

        publish(2)
        launch()
        waitFor { ShadowDialog.getLatestDialog() !== reply }
        assertEquals("Nova versão 2.0", title(ShadowAlertDialog.getLatestAlertDialog()))
    }

    @Test
    fun verifiedUpdateWaitsForInstallPermissionAndIsHandedToTheInstaller() {
        publish(2)
        val activity = launch()
        val offer = check(activity)
        assertEquals("Nova versão 2.0", title(offer))
        val ask = press(offer, AlertDialog.BUTTON_POSITIVE)
        assertEquals("Autorizar atualização", title(ask))

        press(ask, AlertDialog.BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(909, settings.requestCode)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        assertEquals("package:br.com.torsalio.canal", settings.intent.dataString)
        // Returning a cancelled result from settings yields the message that installation was not
        // authorised.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals("A instalação não foi autorizada. Você pode tentar novamente depois.", message(settle()))

        // Once installs are allowed, the same request code resumes the install and starts the
        // installer on a content URI that UpdatesProvider resolves.
        packages.setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", app.contentResolver.getType(installer.data!!))
        assertArrayEquals(apk, app.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun badAddressesAndFailedChecksAreReported() {
        val activity = launch()
        assertEquals("Informe um endereço HTTP ou HTTPS válido para o arquivo de atualização.",
            message(check(activity, "ftp://127.0.0.1/versao.json")))
        status = 404
        assertEquals("Sem conexão. Tente novamente.", message(check(activity)))
    }

    @Test
    fun downloadsThatFailVerificationAreRejected() {
        val activity = launch()
        fun download() = message(press(check(activity), AlertDialog.BUTTON_POSITIVE))
        // Each download() call checks, accepts the offer and returns the final message. Here the
        // published hash belongs to other bytes.
        publish(2, sha256("outro arquivo".toByteArray()))
        assertEquals("O download não corresponde ao arquivo publicado. Tente novamente.", download())
        publish(2)
        // The hash matches again, but the archive reports version 3 against the published 2.
        archive(3, "0102")
        assertEquals("APK incompatível com este aplicativo ou versão incorreta.", download())
        // The version is right again, but the archive's key differs from the installed signature.
        archive(2, "0a0b")
        assertEquals("O APK não foi assinado com a mesma chave deste aplicativo.", download())
    }
}
