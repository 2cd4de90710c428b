/*
 * Plain JVM tests of the history rules: trip building, ignition events and the alerts they
 * duplicate, vehicle-free event text, period ranges, parked-row anchors, and rellenarConRastro,
 * which fills a detoured track into the server's line. row() builds a TrackRow at t0 plus an
 * offset in seconds, on the fixed latitude lat. drive() and stopTrips() build move and stop
 * sequences from those rows. The expected trip counts follow from the stop lengths these fixtures
 * produce.
 */
package com.renvonia.monitor.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure history rules of History.kt and Relleno.kt (plain JVM). */
class HistoryRulesTest {
    /**
     * Base time in epoch seconds. Each row's receivedAt is t0 + s, written as an ISO-8601 instant.
     */
    private val t0 = 1_780_000_000L
    private val lat = -17.775

    private fun row(s: Long, lng: Double, speed: Double?, acc: Boolean? = null, dLat: Double = 0.0) =
        TrackRow(lat + dLat, lng, speed, acc, receivedAt = Instant.ofEpochSecond(t0 + s).toString())

    /** n samples 30 s apart, ~106 m apart eastwards. */
    private fun drive(from: Long, n: Int, lng: Double, acc: Boolean?) = (0 until n).map { row(from + 30L * it, lng + 0.001 * it, 30.0, acc) }

    /** Moving 0-120 s to lng -63.196, stopped there from 150 s to [until], then moving again. */
    private fun stopTrips(until: Long, stopAcc: Boolean?, moveAcc: Boolean?) = buildTrips(
        drive(0, 5, -63.2, moveAcc) + (150..until step 60).map { row(it, -63.196, 0.0, stopAcc) } + drive(until + 30, 5, -63.196, moveAcc)
    )

    @Test
    fun tripsCloseOnGapAccOffAndStopsAndShortOnesAreDropped() {
        // The first drive ends at 120 s and the second starts at 420 s, a 300 s gap.
        assertEquals(2, buildTrips(drive(0, 5, -63.2, null) + drive(420, 5, -63.19, null)).size) // 5 min gap
        // Stop from 120 to 240 s: two minutes, too short to split.
        assertEquals(1, stopTrips(210, null, null).size)
        val fiveMin = stopTrips(450, null, null)
        assertEquals(2, fiveMin.size)
        // Times are compared in milliseconds. The first trip ends at its last moving sample, 120
        // s.
        assertEquals((t0 + 120) * 1000, fiveMin[0].endMs) // ends on arrival: the stop's samples collapse
        assertEquals(1, stopTrips(450, true, true).size) // with ACC, an idle stop needs 15 min
        // Stop from 120 to 1080 s is sixteen minutes, past the fifteen needed with ACC on.
        assertEquals(2, stopTrips(1050, true, true).size)
        assertEquals(2, stopTrips(210, false, true).size) // ACC off closes at once

        // Two samples cover only 0.001° of longitude.
        assertTrue(buildTrips(drive(0, 2, -63.2, null)).isEmpty()) // 106 m < 0.15 km
        // Rows marked approximate count for nothing, so the same five samples that made a trip now
        // make none.
        assertTrue(buildTrips(drive(0, 5, -63.2, null).map { it.copy(approximate = true) }).isEmpty())
        // Odd samples sit 0.0004° north, about 44 m. Nine hops add up to about 400 m without
        // leaving the spot.
        val drift = (0L..9).map { row(30 * it, -63.2, 5.0, dLat = if (it % 2 == 0L) 0.0 else 0.0004) }
        assertTrue(buildTrips(drift).isEmpty()) // 400 m of jitter at one spot is no trip
    }

    @Test
    fun ignitionEventsAndTheAlertsTheyDuplicate() {
        // Samples at 0, 30, 60, 90, 120 and 150 s. Nulls are skipped, so the state goes from on to
        // off at 60 s and back on at 150 s. The repeated false at 90 s adds no event.
        val accs = listOf(true, null, false, false, null, true)
        val events = ignitionEvents(accs.mapIndexed { i, acc -> row(30L * i, -63.2, 0.0, acc) })
        assertEquals(
            listOf(Triple((t0 + 60) * 1000, "ign-off", "Vehiculo Apagado"), Triple((t0 + 150) * 1000, "ign-on", "Vehiculo Encendido")),
            events.map { Triple(it.ms, it.kind, it.message) },
        )
        val on = events[1].ms
        fun alert(ms: Long, kind: String) = HistoryEvent(ms, "Camión 07: $kind", kind, null, null)
        // The ignition_on alert is 180001 ms before the on event, just outside the window. Parking
        // and speed are other kinds, so all three are kept.
        val kept = listOf(alert(on - 180_001, "ignition_on"), alert(on, "parking"), alert(on, "speed"))
        // An ignition_off alert exactly 180000 ms after the off event counts as its duplicate and
        // is dropped.
        assertEquals(kept, dropDuplicateAlerts(listOf(alert(events[0].ms + 180_000, "ignition_off")) + kept, events))
    }

    @Test
    fun eventTextPeriodsAndAnchors() {
        // The vehicle prefix and colon are removed regardless of case, and the rest starts with a
        // capital letter.
        assertEquals("Salida de la geo-cerca Norte", eventTextWithoutVehicle("Camión 07: salida de la geo-cerca Norte", "camión 07"))
        // Another vehicle's name is left in place and only the surrounding spaces are trimmed.
        assertEquals("Furgón 03 - Exceso", eventTextWithoutVehicle(" Furgón 03 - Exceso ", "Camión 07"))
        // With nothing after the colon, the text is returned as it was.
        assertEquals("Camión 07 :", eventTextWithoutVehicle("Camión 07 :", "Camión 07"))
        assertEquals("", eventTextWithoutVehicle(null, "Camión 07"))

        val zone = ZoneId.of("America/La_Paz")
        val today = LocalDate.now(zone)
        fun day(d: LocalDate) = d.atStartOfDay(zone).toInstant().toEpochMilli()
        val before = System.currentTimeMillis()
        // Today runs from local midnight in the given zone to at least the moment the call was
        // made.
        val todayRange = periodRange(Period.TODAY, zone)
        assertEquals(day(today), todayRange.startMs)
        assertTrue(todayRange.endMs >= before)
        assertEquals(PeriodRange(day(today.minusDays(1)), day(today)), periodRange(Period.YESTERDAY, zone))
        // The week spans seven days, today included, starting six midnights back.
        assertEquals(day(today.minusDays(6)), periodRange(Period.WEEK, zone).startMs)
        assertEquals(day(today.withDayOfMonth(1)), periodRange(Period.THIS_MONTH, zone).startMs)
        val first = today.withDayOfMonth(1)
        // Last month runs from its first midnight up to this month's first midnight, which is
        // excluded.
        assertEquals(PeriodRange(day(first.minusMonths(1)), day(first)), periodRange(Period.LAST_MONTH, zone))

        val parked = TrackRow(1.0, 2.0, 0.0, false, parked = true, anchorLat = 3.0, anchorLng = 4.0, receivedAt = null)
        // A parked row with both anchors takes the anchor position. A missing anchorLng or parked
        // = false keeps the row's own position.
        assertEquals(
            listOf(3.0 to 4.0, 1.0 to 2.0, 1.0 to 2.0),
            anchoredRows(listOf(parked, parked.copy(anchorLng = null), parked.copy(parked = false))).map { it.lat to it.lng },
        )
    }

    @Test
    fun fillInsertsTheRealDetoursIntoTheServerLine() {
        fun pt(lng: Double, north: Double = 0.0, speed: Double = 30.0) = TrackPt(lat + north, lng, 0L, speed)
        fun on(vararg lngs: Double) = lngs.map { pt(it) }
        // 0.002° of latitude is about 220 m.
        fun off(vararg lngs: Double) = lngs.map { pt(it, 0.002) } // ~220 m north of the line
        val multi = listOf(lat to -63.20, lat to -63.19, lat to -63.18, lat to -63.17, lat to -63.16)
        // When the track follows the line, the same list instance comes back unchanged.
        assertSame(multi, rellenarConRastro(multi, on(-63.198, -63.194, -63.19, -63.186, -63.182)))

        val detour = off(-63.188, -63.185, -63.182)
        val real = detour.map { it.lat to it.lng }
        val slowFar = pt(-63.165, 0.002, speed = 3.0) // parked drift: ignored
        // The detour leaves the line after -63.19 and rejoins it before -63.178. The slow far
        // point is left out.
        val out = rellenarConRastro(multi, on(-63.198, -63.194, -63.19) + detour + on(-63.178, -63.174, -63.17) + slowFar)!!
        assertEquals(listOf(multi.first(), multi.last()), listOf(out.first(), out.last()))
        // The detour's points appear in the output in their original order.
        assertEquals(real, out.filter { it in real })
        assertFalse(multi[2] in out) // the vertex the detour bypassed

        // Detours that leave and rejoin the same segment of the line (a straight road).
        val straight = listOf(lat to -63.20, lat to -63.16)
        val a = off(-63.192, -63.19, -63.188)
        val b = off(-63.182, -63.18, -63.178)
        // Both detours lie on one segment of a two-point line. Each must be inserted in order
        // between the two end points.
        val both = rellenarConRastro(straight, on(-63.198, -63.194) + a + on(-63.186, -63.184) + b + on(-63.176, -63.172))!!
        assertEquals(straight, listOf(both.first(), both.last()))
        val realAB = (a + b).map { it.lat to it.lng }
        assertEquals(realAB, both.filter { it in realAB })
    }
}
