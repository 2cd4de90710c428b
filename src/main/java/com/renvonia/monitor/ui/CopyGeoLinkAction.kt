/*
 * Binds a context, view model and link into a no-argument function whose invoke calls copyGeoLink
 * with them.
 */
package com.renvonia.monitor.ui

import android.content.Context
import com.renvonia.monitor.MainViewModel
import com.renvonia.monitor.data.GeoLink

/** Copia el enlace. */
private class CopyGeoLinkAction(
    private val context: Context,
    private val vm: MainViewModel,
    private val link: GeoLink
) : () -> Unit {
    override fun invoke() {
        copyGeoLink(context, vm, link)
    }
}
