package com.renvonia.monitor.data

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Crea el cliente Retrofit del backend sobre la URL base de la sesión. */
object ApiFactory {
    /**
     * The bearer token is read on every call, from the session unless [token] says otherwise, so
     * a login or logout takes effect without rebuilding the client.
     */
    fun create(session: Session, token: () -> String? = { session.token }): LionApi {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                token()?.let { request.header("Authorization", "Bearer $it") }
                chain.proceed(request.build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(session.baseUrl + "/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().serializeNulls().create()))
            .build()
            .create(LionApi::class.java)
    }
}
