package com.renvonia.monitor.data

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Cliente WebSocket vivo del backend (/ws?token=...): posiciones y notificaciones
 * en tiempo real. Reconecta solo. Callbacks SIEMPRE en el hilo principal.
 */
class LiveSocket(
    private val session: Session,
    private val onPosition: (JsonObject) -> Unit,
    private val onNotification: (JsonObject) -> Unit,
) {
    private val client = OkHttpClient()
    private val handler = Handler(Looper.getMainLooper())
    private var socket: WebSocket? = null
    private var closed = false

    fun connect() {
        closed = false
        val token = session.token ?: return
        // Only the first "http" is replaced, so http becomes ws and https becomes wss.
        val base = session.baseUrl.replaceFirst("http", "ws")
        val req = Request.Builder().url("$base/ws?token=$token").build()
        socket = client.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that is not a JSON object is dropped without a callback.
                val msg = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
                when (msg.get("type")?.asString) {
                    "position" -> handler.post { onPosition(msg) }
                    "notification" -> msg.getAsJsonObject("notification")?.let { n ->
                        handler.post { onNotification(n) }
                    }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = scheduleReconnect(webSocket)

            // A close started by the server is answered, so that onClosed follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = scheduleReconnect(webSocket)
        })
    }

    private fun scheduleReconnect(from: WebSocket) {
        if (closed) return
        // Fixed 4 s delay. closed is checked again because close() may run before the delay ends,
        // and only the current socket reconnects: one that connect() has since replaced does not.
        handler.postDelayed({ if (!closed && from === socket) connect() }, 4000)
    }

    fun close() {
        // Set before closing so the resulting onClosed does not schedule a reconnect.
        closed = true
        // 1000 is the WebSocket normal-closure code.
        socket?.close(1000, null)
        socket = null
    }
}
