package com.renvonia.monitor.ui

/** Clave adaptada sobre la lista (i -> key(items[i])). */
class ItemKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Any?) -> Any {
    /**
     * The argument must be a Number index, otherwise ClassCastException.
     */
    override fun invoke(o: Any?): Any = invoke((o as Number).toInt())
    fun invoke(i: Int): Any = key(items[i])
}
