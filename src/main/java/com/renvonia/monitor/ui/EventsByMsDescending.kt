/*
 * Orders history events newest first by comparing their ms values in reverse.
 */
package com.renvonia.monitor.ui

import com.renvonia.monitor.data.HistoryEvent

private class EventsByMsDescending : Comparator<HistoryEvent> {
    override fun compare(o1: HistoryEvent, o2: HistoryEvent): Int = o2.ms.compareTo(o1.ms)
}
