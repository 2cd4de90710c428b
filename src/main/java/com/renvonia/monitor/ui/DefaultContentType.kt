/*
 * A function object that returns null for any item passed in.
 */
package com.renvonia.monitor.ui

private object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
