package com.renvonia.monitor.push

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.renvonia.monitor.data.ApiFactory
import com.renvonia.monitor.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Alta y baja en el backend del token push (FCM) del dispositivo. */
object PushTokens {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun messaging(context: Context): FirebaseMessaging {
        FirebaseApp.initializeApp(context)
        return FirebaseMessaging.getInstance()
    }

    /** Tras el login: envía el token push a POST api/push-tokens. Un fallo no interrumpe nada. */
    fun register(context: Context) {
        val api = ApiFactory.create(Session(context))
        scope.launch {
            runCatching {
                val token = Tasks.await(messaging(context).token)
                api.registerPushToken(mapOf("token" to token, "platform" to "android"))
            }
        }
    }

    /**
     * Al cerrar sesión: borra el token en el backend. El token de la sesión se lee aquí, antes de
     * que logout la limpie, porque la baja se hace con la sesión que termina.
     */
    fun unregister(context: Context) {
        val session = Session(context)
        val bearer = session.token ?: return
        val api = ApiFactory.create(session) { bearer }
        scope.launch {
            runCatching { api.deletePushToken(Tasks.await(messaging(context).token)) }
        }
    }
}
