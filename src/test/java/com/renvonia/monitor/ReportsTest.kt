/*
 * Robolectric tests of the Reportes screen and the bridge its WebView page calls. openReports
 * opens the screen from the drawer, waits for the WebView and replays a successful page load on
 * its shadow. page() then calls the bridge object registered as LionApp by reflection, as the
 * page's script would. sendPdf follows the page's upload order: pdfInicio with the name, then
 * Base64 pieces through pdfTrozo, then pdfFin. The tests check the loaded URL, Back handling,
 * saving to Downloads through the shadow content resolver, the intents that get started, and the
 * refusal and session-expiry paths.
 */
package com.renvonia.monitor

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.renvonia.monitor.data.Session
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** "Reportes", its WebView and the LionApp bridge the page calls. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private val app = LionApp(user = "demo@liongps.test")
    /**
     * With a StandardTestDispatcher, coroutines run only when the compose rule idles or waits, not
     * at the moment they are launched.
     */
    private val compose = createEmptyComposeRule(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * scenario is lateinit, so this relies on every test first calling openReports with launch
     * left true.
     */
    @After
    fun close() = scenario.close()

    /**
     * Null while no WebView is shown, which is how the tests detect that the screen has closed.
     */
    private fun webView() = scenario.viewOf<WebView>()

    private fun drawer(item: String) {
        compose.onNodeWithContentDescription("Menú").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /** Logged in, "Reportes" opened from the drawer and its page loaded. */
    private fun openReports(launch: Boolean = true): WebView {
        // With launch false the running activity is reused, so a screen can be reopened after a
        // drawer action such as the theme switch.
        if (launch) {
            scenario = app.launch()
            compose.waitText("Toca Objetos para seguir vehículos")
        }
        drawer("Reportes")
        compose.waitFor { webView() != null }
        // Replays the client callbacks of a finished page load, since the shadow WebView loads
        // nothing itself.
        return webView()!!.also { shadowOf(it).performSuccessfulPageLoadClientCallbacks() }
    }

    /** A call of the page on window.LionApp: only @JavascriptInterface methods are reachable. */
    private fun page(web: WebView, method: String, vararg args: String) {
        val bridge = shadowOf(web).getJavascriptInterface("LionApp")
        // single() throws unless exactly one annotated method has this name. An overload of the
        // same name would break the lookup.
        val m = bridge.javaClass.methods.single { it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java) }
        m.invoke(bridge, *args)
    }

    private fun sendPdf(web: WebView, name: String, pdf: ByteArray) {
        page(web, "pdfInicio", name)
        // The PDF of the next test is 9 + 400 + 6 = 415 bytes. chunked(150) gives pieces of 150,
        // 150 and 115 bytes, so pdfTrozo is called three times. NO_WRAP keeps line breaks out of
        // each piece.
        pdf.toList().chunked(150).forEach { page(web, "pdfTrozo", Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)) }
        page(web, "pdfFin")
    }

    @Test
    fun thePageLoadsWithThemeAndTokenAndBackOrTheArrowLeaveIt() {
        var web = openReports()
        val token = Session(app.context).token
        // The theme and the app section go in the query. The session token goes after the #, in
        // the fragment.
        val url = "${app.backend.baseUrl}/cliente-beta.html?app=reportes&tema=light#t=$token"
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // Loading a blank page first means the following assertion can only pass if Recargar loads
        // the report URL again.
        web.loadUrl("about:blank")
        compose.onNodeWithContentDescription("Recargar").performClick()
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // The page itself fails to load: the error screen offers Reintentar.
        shadowOf(web).webViewClient.onReceivedError(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, null)
        web.loadUrl("about:blank")
        compose.onNodeWithText("Reintentar").performClick()
        assertEquals(url, shadowOf(web).lastLoadedUrl)

        // Atrás lets the page close its own dialog first; with nothing open the screen closes.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Back asks the page through evaluated JavaScript. An answer of "true" means the page
        // closed a dialog of its own, so the screen stays open.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        compose.waitForIdle()
        assertEquals(web, webView())
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // An answer of "false" means the page had nothing to close, so the screen itself closes.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        compose.waitFor { webView() == null }

        drawer("Modo oscuro")
        web = openReports(launch = false)
        // After Modo oscuro the only change to the URL is tema=dark.
        assertEquals(url.replace("tema=light", "tema=dark"), shadowOf(web).lastLoadedUrl)
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.waitFor { webView() == null }
    }

    @Test
    fun aPdfSentInPiecesIsSavedToDownloadsAndOpenedOrShared() {
        val web = openReports()
        val pdf = ("%PDF-1.4\n" + "0123456789".repeat(40) + "\n%%EOF").toByteArray()
        // Robolectric has no MediaStore: its resolver takes the inserts; these streams stand for the files.
        val saved = listOf(ByteArrayOutputStream(), ByteArrayOutputStream())
        saved.forEachIndexed { i, out ->
            shadowOf(app.context.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/${i + 1}"), out)
        }
        val started = shadowOf(app.context as Application)

        // Each ':' and '/' in the name becomes '-': "Recorridos: mayo/2025" is saved as
        // "Recorridos- mayo-2025.pdf".
        sendPdf(web, "Recorridos: mayo/2025", pdf)
        compose.waitText("Reporte PDF")
        compose.onNodeWithText("Se guardó en Descargas / Lion GPS:\nRecorridos- mayo-2025.pdf").assertExists()
        // Only one insert exists so far. It names the Lion GPS folder under Download and the
        // cleaned file name.
        val insert = shadowOf(app.context.contentResolver).insertStatements.single().contentValues
        assertEquals("Download/Lion GPS", insert.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("Recorridos- mayo-2025.pdf", insert.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertArrayEquals(pdf, saved[0].toByteArray())
        compose.onNodeWithText("Abrir").performClick()
        val view = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The viewer must be granted read access to the content URI, or it could not open the
        // file.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(pdf, app.context.contentResolver.openInputStream(view.data!!)!!.readBytes())

        // The second send inserts a second row, written to the second registered stream.
        sendPdf(web, "Recorridos: mayo/2025", pdf)
        compose.waitText("Reporte PDF")
        compose.onNodeWithText("Compartir").performClick()
        val chooser = started.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared stream yields the same bytes as the PDF that was sent.
        assertArrayEquals(pdf, app.context.contentResolver.openInputStream(stream)!!.readBytes())
        compose.waitFor { !compose.has("Reporte PDF") }
    }

    @Test
    fun aPdfUnder100BytesIsRefused() {
        val web = openReports()
        // 99 bytes fit in one piece. The whole file is refused, so no PDF sheet is shown.
        sendPdf(web, "corto", ByteArray(99) { 'x'.code.toByte() })
        compose.waitFor { toast() != null }
        assertEquals("No se pudo armar el PDF.", ShadowToast.getTextOfLatestToast())
        assertEquals(false, compose.has("Reporte PDF"))
    }

    @Test
    fun anExpiredSessionClosesTheScreenAndLogsOut() {
        val web = openReports()
        // The page reports the expiry through the bridge, the same way it sends the PDF.
        page(web, "sesionExpirada")
        compose.waitText("Bienvenido de nuevo")
        assertEquals("La sesión expiró. Entra de nuevo.", toast())
        // Expiry clears the saved token and removes the WebView, leaving the login screen.
        assertNull(Session(app.context).token)
        assertEquals(null, webView())
    }
}
