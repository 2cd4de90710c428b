/*
 * Holds a time span as two Long bounds, start and end.
 */
package com.renvonia.monitor.data

data class PeriodRange(val startMs: Long, val endMs: Long)
