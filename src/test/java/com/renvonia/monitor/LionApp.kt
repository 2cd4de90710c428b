package com.renvonia.monitor

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.renvonia.monitor.data.Session
import com.renvonia.stub.StubBackend
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The stand-in backend on this machine and Session's baseUrl setting pointed at it; [launch]
 * starts MainActivity the way the host does, logged in already when [user] is given.
 */
class LionApp(private val user: String? = null, private val password: String = "demo123") : ExternalResource() {
    val backend = StubBackend()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    private val http = OkHttpClient()

    /**
     * Robolectric runs all tests of a JVM in one sandbox and drops the main looper's messages after
     * each test, while statics live on: Lifecycle's AndroidViewModelFactory keeps the first test's
     * Application (a view model would read that test's Session), and Compose's AndroidUiDispatcher
     * stays marked as scheduled for a dropped message, so snapshot writes from coroutines reach no
     * observer (AndroidView updates) any more. Reset before each test and left clean after it.
     */
    private fun freshStatics() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        for (context in listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread)) {
            val d = context[ContinuationInterceptor] as AndroidUiDispatcher
            for (f in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
                AndroidUiDispatcher::class.java.getDeclaredField(f).apply { isAccessible = true }.setBoolean(d, false)
            }
            d.dispatch(EmptyCoroutineContext, Runnable {})
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    override fun before() {
        freshStatics()
        backend.start()
        val session = Session(context)
        session.baseUrl = backend.baseUrl
        if (user != null) {
            val login = post("api/auth/login", """{"username":"$user","password":"$password"}""")
            val u = login.getAsJsonObject("user")
            session.token = login.get("token").asString
            session.userName = u.get("name").asString
            session.userClient = u.get("client")?.takeIf { !it.isJsonNull }?.asString
        }
    }

    override fun after() {
        backend.shutdown()
        freshStatics()
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** A POST to the stand-in, as a GPS unit or another client would send it. */
    fun post(path: String, json: String) = http.newCall(
        Request.Builder().url("${backend.baseUrl}/$path").post(json.toRequestBody("application/json".toMediaType())).build()
    ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }

    /** The stand-in's ends of the live sockets that are open. */
    fun sockets() = StubBackend::class.java.getDeclaredField("sockets").apply { isAccessible = true }.get(backend) as List<*>

    /** A device report (POST stub/report). */
    fun report(imei: String, lat: Double, lng: Double, speed: Double, acc: Boolean) =
        post("stub/report", """{"imei":"$imei","lat":$lat,"lng":$lng,"speed":$speed,"acc":$acc}""")
}

fun ComposeTestRule.waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) = waitUntil(timeoutMs, condition)

/** Whether some node shows [text] (or contains it, with [substring]). */
fun ComposeTestRule.has(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitText(text: String, substring: Boolean = false) = waitFor { has(text, substring) }

/** The latest toast; aviso posts it to the main looper. */
fun toast(): String? = shadowOf(Looper.getMainLooper()).idle().let { ShadowToast.getTextOfLatestToast() }

/** The views of the activity's window, depth first. */
fun ActivityScenario<MainActivity>.views(): List<View> {
    fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    var found = emptyList<View>()
    onActivity { found = all(it.window.decorView) }
    return found
}

/** The first view of type [T] in the activity's window, if there is one. */
inline fun <reified T : View> ActivityScenario<MainActivity>.viewOf(): T? = views().filterIsInstance<T>().firstOrNull()

/** The top of the map popup's card: the map shows above it. */
fun ComposeTestRule.popupTop() = onNodeWithText("Ubicación recibida por GPS").fetchSemanticsNode().parent!!.boundsInRoot.top

/** [point] lies in the middle of the part of the map above [top], give or take the 8-12 dp margin of what covers the rest. */
fun MapView.assertCentredAbove(point: GeoPoint, top: Float) {
    val p = projection.toPixels(point, null)
    assertEquals(width / 2f, p.x.toFloat(), 1f)
    assertEquals(top / 2, p.y.toFloat(), 12 * resources.displayMetrics.density)
}
