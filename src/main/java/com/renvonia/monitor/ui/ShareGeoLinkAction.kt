/*
 * Binds a context, view model and link into a no-argument function whose invoke calls shareGeoLink
 * with them.
 */
package com.renvonia.monitor.ui

import android.content.Context
import com.renvonia.monitor.MainViewModel
import com.renvonia.monitor.data.GeoLink

/** Comparte el enlace. */
private class ShareGeoLinkAction(
    private val context: Context,
    private val vm: MainViewModel,
    private val link: GeoLink
) : () -> Unit {
    override fun invoke() {
        shareGeoLink(context, vm, link)
    }
}
