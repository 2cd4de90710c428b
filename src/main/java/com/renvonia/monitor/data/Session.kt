package com.renvonia.monitor.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Sesión persistida en el dispositivo. El token se guarda cifrado con el
 * [Cifrador]; si el cifrado no funciona, queda en claro.
 */
class Session(context: Context, private val cifrador: Cifrador = getCifradorKeystore()) {
    companion object {
        const val DEFAULT_SERVER = "https://gps.renvonia.com"
    }

    // Nombre fijo de las preferencias.
    private val prefs = context.getSharedPreferences("lion_gps", Context.MODE_PRIVATE)

    init {
        // Base anterior guardada: se reemplaza por la predeterminada y se descarta el token.
        if (prefs.getString("baseUrl", null) == "http://10.0.0.3:8090") {
            // A stored base equal to this address is switched to the default and both token keys
            // are removed. loggedIn is false afterwards.
            prefs.edit().putString("baseUrl", DEFAULT_SERVER).remove("token").remove("token_c").apply()
        }
    }

    var baseUrl: String
        get() = prefs.getString("baseUrl", DEFAULT_SERVER) ?: DEFAULT_SERVER
        set(value) = prefs.edit().putString("baseUrl", value.trimEnd('/')).apply()

    // Caché (blob cifrado, token en claro); se usa desde varios hilos.
    @Volatile
    private var cache: Pair<String, String>? = null

    var token: String?
        get() {
            val c = prefs.getString("token_c", null)
            if (c != null) {
                // The cache is reused only while the stored blob is the same one it was built
                // from. A different blob is decrypted again.
                cache?.let { (cc, plain) -> if (cc == c) return plain }
                val plain = cifrador.descifrar(c)
                if (plain == null) {
                    // No se pudo descifrar: el blob cifrado se descarta.
                    prefs.edit().remove("token_c").apply()
                    cache = null
                } else {
                    cache = c to plain
                }
                return plain
            }
            // Token en claro (clave "token"): se intenta guardarlo cifrado; el
            // valor plano solo se borra si el cifrado se verifica.
            val viejo = prefs.getString("token", null) ?: return null
            // Each read of a plain token retries encryption. If the retry fails, the token stays
            // plain.
            guardarCifrado(viejo)
            return viejo
        }
        set(value) {
            if (value == null) {
                prefs.edit().remove("token").remove("token_c").apply()
                cache = null
            } else guardarCifrado(value)
        }

    private fun guardarCifrado(t: String) {
        val c = cifrador.cifrar(t)
        // The plain copy is removed only after the blob decrypts back to the same token.
        if (c != null && cifrador.descifrar(c) == t) {
            prefs.edit().putString("token_c", c).remove("token").apply()
            cache = c to t
        } else {
            // Cifrado no disponible: el token se guarda en claro.
            prefs.edit().putString("token", t).remove("token_c").apply()
            // In plain mode the getter never consults the cache.
            cache = null
        }
    }

    var userName: String?
        get() = prefs.getString("userName", null)
        set(value) = prefs.edit().putString("userName", value).apply()

    var userClient: String?
        get() = prefs.getString("userClient", null)
        set(value) = prefs.edit().putString("userClient", value).apply()

    var userRole: String?
        get() = prefs.getString("userRole", null)
        set(value) = prefs.edit().putString("userRole", value).apply()

    /**
     * Goes through the token getter, so this can decrypt, delete an unreadable blob, or migrate a
     * plain token.
     */
    val loggedIn: Boolean get() = !token.isNullOrBlank()

    // Tema elegido por el usuario ("system" por defecto).
    var themePref: String
        get() = prefs.getString("themePref", "system") ?: "system"
        set(value) = prefs.edit().putString("themePref", value).apply()

    // Rutas crudas: mostrar solo los puntos reales. Local al dispositivo,
    // apagado por defecto.
    var rawRoutes: Boolean
        get() = prefs.getBoolean("rawRoutes", false)
        set(value) = prefs.edit().putBoolean("rawRoutes", value).apply()

    /**
     * baseUrl, themePref and rawRoutes survive a logout.
     */
    fun clear() = prefs.edit().remove("token").remove("token_c").remove("userName").remove("userClient").remove("userRole").apply().also { cache = null }
}
