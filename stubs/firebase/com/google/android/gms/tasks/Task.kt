// Stand-in for Google Play services' Task and Tasks (part of the Firebase stand-in): only what
// push.PushTokens and the FirebaseMessaging stand-in call, for tasks that are already finished.
package com.google.android.gms.tasks

class Task<T> internal constructor(internal val result: T)

object Tasks {
    @JvmStatic
    fun <T> forResult(result: T): Task<T> = Task(result)

    @JvmStatic
    fun <T> await(task: Task<T>): T = task.result
}
