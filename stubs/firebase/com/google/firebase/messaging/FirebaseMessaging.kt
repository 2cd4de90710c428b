// Stand-in for Firebase Cloud Messaging (a Google service that can't be had here): only what
// push.PushTokens calls. The device's push token is made once and kept on the device, as FCM
// keeps its registration token; no message is ever delivered.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
    val token: Task<String>
        get() {
            val prefs = context.getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
            return Tasks.forResult(token)
        }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging =
            FirebaseMessaging(checkNotNull(FirebaseApp.app) { "FirebaseApp is not initialized" }.context)
    }
}
