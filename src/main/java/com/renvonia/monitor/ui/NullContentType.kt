package com.renvonia.monitor.ui

/** contentType por defecto de los ítems: siempre null. */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(o: Any?): Nothing? = null
}
