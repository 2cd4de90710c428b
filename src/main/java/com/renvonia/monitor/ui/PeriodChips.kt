package com.renvonia.monitor.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvonia.monitor.data.Period
import com.renvonia.monitor.data.PeriodRange
import com.renvonia.monitor.data.periodRange
import com.renvonia.monitor.ui.theme.LionChip

/** Periodo elegido y su rango, calculado al elegirlo. */
data class PeriodChoice(val period: Period, val range: PeriodRange) {
    companion object {
        fun of(period: Period) = PeriodChoice(period, periodRange(period))
    }
}

/** Píldoras de periodo (Hoy, Ayer, Semana, …). */
@Composable
fun PeriodChips(selected: PeriodChoice, onSelect: (PeriodChoice) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Period.entries.forEach { p -> LionChip(p.label, selected.period == p, { onSelect(PeriodChoice.of(p)) }) }
    }
}
