/*
 * Orders history events by descending ms, so 300 sorts before 100.
 */
package com.renvonia.monitor.ui

import com.renvonia.monitor.data.HistoryEvent

private class GroupedEventsByMsDescending : Comparator<HistoryEvent> {
    override fun compare(o1: HistoryEvent, o2: HistoryEvent): Int = o2.ms.compareTo(o1.ms)
}
