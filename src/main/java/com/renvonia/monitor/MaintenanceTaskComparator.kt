package com.renvonia.monitor

import com.renvonia.monitor.data.MaintenanceTask

/** Ordena mantenimientos por el peso de su estado; los estados sin peso cuentan como 3. */
internal class MaintenanceTaskComparator(
    private val peso: Map<String, Int>
) : Comparator<MaintenanceTask> {
    /**
     * Lower weight sorts first; a status missing from the map ties with any status weighted 3.
     */
    override fun compare(a: MaintenanceTask, b: MaintenanceTask): Int =
        compareValues(peso[a.status] ?: 3, peso[b.status] ?: 3)
}
