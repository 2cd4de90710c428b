/*
 * Refreshes all view model data and swallows any thrown exception.
 */
package com.renvonia.monitor.ui

import com.renvonia.monitor.MainViewModel

private suspend fun refreshAllQuietly(vm: MainViewModel) {
    runCatching {
        vm.refreshAll()
    }
}
