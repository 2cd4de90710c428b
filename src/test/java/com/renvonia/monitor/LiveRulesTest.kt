package com.renvonia.monitor

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.renvonia.monitor.data.LiveSocket
import com.renvonia.monitor.data.Period
import com.renvonia.monitor.data.Session
import com.renvonia.monitor.data.TrackPt
import com.renvonia.monitor.data.buildTrips
import com.renvonia.monitor.data.parseIso
import com.renvonia.monitor.data.periodRange
import java.io.PrintStream
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainViewModel's history, live and OSRM rules, logged in against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveRulesTest {
    private val app = LionApp(user = "demo@liongps.test")
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    private val out = System.out

    @After
    fun restoreOut() = System.setOut(out)

    /** The logged-in view model, made directly: these rules need no screen. */
    private fun mainVm() = MainViewModel(app.context as Application)

    /** Waits with the main looper's clock running (LiveSocket posts there; replies resume there). */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); condition() }

    @Test
    fun todaysTrackIsPrefetchedSeededWithServerTripsAndFetchedOnlyByItsTail() {
        val log = CopyOnWriteArrayList<String>() // the stand-in prints one line per request
        System.setOut(object : PrintStream(out, true) {
            override fun println(x: Any?) { log += "$x"; super.println(x) }
        })
        fun trackStarts(imei: String) = log.filter { "/api/tracks?imei=$imei&" in it && it.endsWith(" 200") }
            .map { Instant.parse(URLDecoder.decode(Regex("start=([^&]+)").find(it)!!.groupValues[1], "UTF-8")).toEpochMilli() }
        val vm = mainVm()
        waitFor { vm.vehicles.isNotEmpty() && vm.vehicles.all { trackStarts(it.imei).isNotEmpty() } }

        val imei = "864200050000105" // Cisterna 02, one trip today
        val today = periodRange(Period.TODAY)
        val rows = runBlocking { vm.loadTrack(imei, today.startMs, today.endMs) }
        val starts = trackStarts(imei)
        assertEquals(today.startMs, starts[0]) // the prefetch
        assertTrue(starts[1] > today.startMs) // this call: served from the cache, only the tail asked
        val trip = buildTrips(rows).single()
        val line = vm.serverLineFor(trip.points)!! // seeded from api/trip-traces
        assertEquals(trip.startLat, line.first().first, 1e-6)
        assertEquals(trip.startLng, line.first().second, 1e-6)

        app.report(imei, -17.773, -63.182, 25.0, true)
        val later = periodRange(Period.TODAY)
        val rows2 = runBlocking { vm.loadTrack(imei, later.startMs, later.endMs) }
        assertEquals(rows, rows2.dropLast(1))
        assertEquals(-17.773, rows2.last().lat!!, 0.0)
        assertTrue(trackStarts(imei).last() > parseIso(rows.last().receivedAt!!))
    }

    @Test
    fun livePositionsSetMovingAndStoppedSinceTurnOnlyPast8mAndSnapWithin45m() {
        val vm = mainVm()
        val imei = "864200050000102" // Furgón 03, stopped on Calle Paquió (lat -17.775)
        fun v() = vm.vehicles.first { it.imei == imei }
        waitFor { vm.vehicles.isNotEmpty() }
        val seeded = v().receivedAtMs
        val stoppedSince = v().stoppedSinceMs!!
        var n = 0 // the same stop report until the socket, connecting meanwhile, brings one
        waitFor { if (n++ % 25 == 0) app.report(imei, -17.775, -63.176, 0.0, true); v().receivedAtMs > seeded }
        assertEquals(stoppedSince, v().stoppedSinceMs)

        app.report(imei, -17.77536, -63.175, 20.0, true) // 40 m off the road
        waitFor { v().speed == 20.0 && v().displayLat == -17.775 }
        val movingSince = v().receivedAtMs
        assertEquals(movingSince, v().movingSinceMs)
        assertNull(v().stoppedSinceMs)
        val heading = v().heading
        assertEquals(110.7, heading, 2.0)

        app.report(imei, -17.77539, -63.17497, 22.0, true) // 4.6 m on, 43 m off the road
        waitFor { v().speed == 22.0 && v().displayLng == -63.17497 }
        assertEquals(movingSince to heading, v().movingSinceMs to v().heading)

        app.report(imei, -17.77545, -63.1745, 25.0, true) // 50 m off the road: not snapped
        waitFor { v().speed == 25.0 && v().displayLat == -17.77545 && v().displayLng == -63.1745 }
        assertEquals(movingSince, v().movingSinceMs)
        assertEquals(97.7, v().heading, 2.0)

        app.report(imei, -17.77545, -63.1745, 0.0, true)
        waitFor { v().speed == 0.0 }
        assertEquals(v().receivedAtMs, v().stoppedSinceMs)
        assertNull(v().movingSinceMs)
    }

    @Test
    fun aSocketClosedAndConnectedAgainFeedsEachReportOnce() {
        val imeis = CopyOnWriteArrayList<String>()
        val socket = LiveSocket(Session(app.context), { imeis += it.get("imei").asString }, {})
        socket.connect()
        waitFor { app.sockets().size == 1 }
        val first = app.sockets().single()
        socket.close(); socket.connect() // as on a pause and resume
        waitFor { app.sockets().singleOrNull().let { it != null && it !== first } }
        Thread.sleep(300) // the first socket's close reaches the client after connect()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // past the 4 s reconnect delay
        Thread.sleep(300)
        app.report("864200050000102", -17.775, -63.176, 0.0, true)
        waitFor { imeis.isNotEmpty() }
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("864200050000102"), imeis)
        socket.close()
    }

    @Test
    fun tripMatchPrunesASpurTheGpsNeverDroveAndKeepsOneItDid() {
        val vm = mainVm()
        val lat = -17.775 // Calle Paquió; Avenida Los Tajibos crosses it at lng -63.182
        var ms = 1_780_000_000_000L
        fun pt(la: Double, ln: Double, speed: Double) = TrackPt(la, ln, ms.also { ms += 30_000 }, speed)
        fun trip(vararg middle: Pair<Double, Double>): List<TrackPt> =
            listOf(-63.19, -63.187, -63.1845, -63.1826).map { pt(lat, it, 30.0) } +
                List(5) { pt(lat, -63.1825, 0.0) } + // stopped 2.5 min near the corner
                middle.map { pt(it.first, it.second, 15.0) } +
                listOf(-63.1824, -63.18, -63.177).map { pt(lat, it, 30.0) }
        val tip = -17.7741 to -63.182 // 100 m up Los Tajibos

        // One fix 64 m off Los Tajibos snaps to its tip: a spur the GPS never drove.
        val glitch = runBlocking { vm.matchTripCached(trip(-17.7741 to -63.1826)) }!!
        assertEquals(listOf(lat), glitch.map { it.first }.distinct())

        val drove = trip(-17.7746 to -63.182, tip, -17.7746 to -63.182)
        val kept = runBlocking { vm.matchTripCached(drove) }!!
        assertTrue(tip in kept)
        assertSame(kept, runBlocking { vm.matchTripCached(drove) })
    }
}
