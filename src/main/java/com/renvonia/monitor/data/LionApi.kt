/*
 * Declares the backend's HTTP endpoints for Retrofit: sign-in, live positions, alert
 * notifications, track history, trip traces, maintenance tasks, device commands and updates,
 * device groups, geo-links and push tokens. Every method is a suspend function, so callers run it
 * from a coroutine. Methods typed with a model return the decoded body. Methods returning
 * Response<Unit> give the status instead.
 */
package com.renvonia.monitor.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Interfaz Retrofit contra los endpoints del backend. Sin estado. Los path params son String.
 */
interface LionApi {
    /**
     * Because the return type is the body itself, a non-2xx reply is thrown as an exception rather
     * than returned.
     */
    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    @GET("api/positions")
    suspend fun positions(): List<PositionRow>

    @GET("api/alerts/notifications")
    suspend fun notifications(): NotificationsResponse

    /**
     * Response<Unit> lets callers check isSuccessful without an exception on error statuses.
     */
    @POST("api/alerts/notifications/read-all")
    suspend fun markAllRead(): Response<Unit>

    // ---- Historial ----
    @GET("api/tracks")
    suspend fun tracks(
        @Query("imei") imei: String,
        @Query("start") start: String,
        @Query("end") end: String,
    ): List<TrackRow>

    @GET("api/trip-traces")
    suspend fun tripTraces(
        @Query("imei") imei: String,
        @Query("start") start: String,
        @Query("end") end: String,
    ): List<TripTrace>

    @GET("api/maintenance-tasks")
    suspend fun maintenance(): List<MaintenanceTask>

    // ---- Comandos / CRUD ----
    @POST("api/devices/{id}/cutoff")
    suspend fun cutoff(
        @Path("id") id: String,
        @Body body: Map<String, Boolean>,
    ): CutoffResponse

    @PUT("api/devices/{id}")
    suspend fun updateDevice(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Device

    // ---- Vehículos ----
    @GET("api/devices")
    suspend fun devices(): List<Device>

    // ---- Grupos de dispositivos ----
    @GET("api/device-groups")
    suspend fun deviceGroups(): List<DeviceGroup>

    // ---- Geo-cercas ----
    @GET("api/geo-links")
    suspend fun geoLinks(): List<GeoLink>

    @POST("api/geo-links")
    suspend fun createGeoLink(@Body body: Map<String, @JvmSuppressWildcards Any?>): GeoLink

    @DELETE("api/geo-links/{id}")
    suspend fun deleteGeoLink(@Path("id") id: String): Response<Unit>

    /** Alta del token push del dispositivo para recibir notificaciones. */
    @POST("api/push-tokens")
    suspend fun registerPushToken(@Body body: Map<String, String>): Response<Unit>

    /**
     * The token is sent as a path segment, so Retrofit URL-encodes it.
     */
    @DELETE("api/push-tokens/{token}")
    suspend fun deletePushToken(@Path("token") token: String): Response<Unit>
}
