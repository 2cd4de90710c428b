// Stand-in for Firebase's FirebaseApp (Firebase can't be had here): only what push.PushTokens
// calls. It keeps the application context for the FirebaseMessaging stand-in.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(internal val context: Context) {
    companion object {
        internal var app: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? =
            app ?: FirebaseApp(context.applicationContext).also { app = it }
    }
}
