package com.renvonia.monitor.ui

/** contentType adaptado sobre la lista (i -> contentType(items[i])). */
class ItemContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    /**
     * Index is truncated to Int; an out-of-range index throws.
     */
    override fun invoke(o: Any?): Any? = invoke((o as Number).toInt())
    fun invoke(i: Int): Any? = contentType(items[i])
}
