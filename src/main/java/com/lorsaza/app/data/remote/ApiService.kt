/*
 * Retrofit interface for the app's HTTP calls, grouped into auth, users, location, geo search and
 * routing, chats, tasks and admin. Every method is a suspend function returning Response<T>, so a
 * non-2xx status comes back as a Response whose isSuccessful is false instead of throwing, while
 * network and parsing failures still throw. Relative paths resolve against the Retrofit base URL;
 * the two geo calls take a full @Url that replaces it. Path placeholders such as {id} are filled
 * from the matching @Path argument and URL-encoded.
 */
package com.lorsaza.app.data.remote

import com.lorsaza.app.data.remote.dto.AdminUpdateUserRequest
import com.lorsaza.app.data.remote.dto.AdminUserResponse
import com.lorsaza.app.data.remote.dto.AvatarResponse
import com.lorsaza.app.data.remote.dto.ChangePasswordRequest
import com.lorsaza.app.data.remote.dto.ChatResponse
import com.lorsaza.app.data.remote.dto.CreateChatRequest
import com.lorsaza.app.data.remote.dto.CreateTaskRequest
import com.lorsaza.app.data.remote.dto.CreateUserRequest
import com.lorsaza.app.data.remote.dto.ImpersonateResponse
import com.lorsaza.app.data.remote.dto.LocationUpdate
import com.lorsaza.app.data.remote.dto.LoginRequest
import com.lorsaza.app.data.remote.dto.LoginResponse
import com.lorsaza.app.data.remote.dto.MessageResponse
import com.lorsaza.app.data.remote.dto.NotifyRequest
import com.lorsaza.app.data.remote.dto.RefreshRequest
import com.lorsaza.app.data.remote.dto.ResetPasswordRequest
import com.lorsaza.app.data.remote.dto.SendMessageRequest
import com.lorsaza.app.data.remote.dto.SetAdminRequest
import com.lorsaza.app.data.remote.dto.SuccessResponse
import com.lorsaza.app.data.remote.dto.TaskResponse
import com.lorsaza.app.data.remote.dto.UpdateTaskStatusRequest
import com.lorsaza.app.data.remote.dto.UserLocationResponse
import com.lorsaza.app.data.remote.dto.UserProfileUpdate
import com.lorsaza.app.data.remote.dto.UserResponse
import com.lorsaza.app.ui.map.SearchResultItem
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {

    // ===== AUTH =====
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    /**
     * Sends the refresh token and gets back the same LoginResponse shape as login.
     */
    @POST("auth/refresh")
    suspend fun refreshToken(@Body request: RefreshRequest): Response<LoginResponse>

    @POST("auth/change-password")
    suspend fun changePassword(@Body request: ChangePasswordRequest): Response<SuccessResponse>

    // ===== USERS =====
    @GET("users/me")
    suspend fun getMyProfile(): Response<UserResponse>

    /**
     * Sends the edited profile fields as the JSON body and returns only a success result, not the
     * updated user.
     */
    @PUT("users/me")
    suspend fun updateProfile(@Body profile: UserProfileUpdate): Response<SuccessResponse>

    @GET("users/{id}")
    suspend fun getUser(@Path("id") userId: String): Response<UserResponse>

    @GET("users")
    suspend fun getUsers(
        @Query("rank") rank: String? = null,
        @Query("unit") unit: String? = null,
        @Query("position") position: String? = null,
        @Query("search") search: String? = null
    ): Response<List<UserResponse>>

    @Multipart
    @POST("users/me/avatar")
    suspend fun uploadAvatar(@Part avatar: MultipartBody.Part): Response<AvatarResponse>

    // ===== LOCATION =====
    @PUT("location")
    suspend fun updateLocation(@Body request: LocationUpdate): Response<SuccessResponse>

    /**
     * Returns one entry per user the server reports, as a list of location responses.
     */
    @GET("location/all")
    suspend fun getAllLocations(): Response<List<UserLocationResponse>>

    // ===== GEO (full URLs from settings: search_url, route_url) =====
    @GET
    suspend fun searchPlaces(@Url url: String, @Query("q") query: String): Response<List<SearchResultItem>>

    /** start and end are "lat,lon"; the body is a GeoJSON Feature with a LineString. */
    @GET
    suspend fun buildRoute(
        @Url url: String,
        @Query("start") start: String,
        @Query("end") end: String
    ): Response<ResponseBody>

    // ===== CHATS =====
    @GET("chats")
    suspend fun getChats(): Response<List<ChatResponse>>

    /**
     * The defaults make a bare call request chats/{id}/messages?page=0&size=50; callers pass a
     * higher page to load further batches.
     */
    @GET("chats/{id}/messages")
    suspend fun getMessages(
        @Path("id") chatId: String,
        @Query("page") page: Int = 0,
        @Query("size") size: Int = 50
    ): Response<List<MessageResponse>>

    /**
     * Returns the stored message as the server saved it.
     */
    @POST("chats/{id}/messages")
    suspend fun sendMessage(
        @Path("id") chatId: String,
        @Body request: SendMessageRequest
    ): Response<MessageResponse>

    /**
     * Creates a chat from the request and returns it, so the caller can open it without fetching
     * the list again.
     */
    @POST("chats")
    suspend fun createChat(@Body request: CreateChatRequest): Response<ChatResponse>

    // ===== TASKS =====
    @POST("tasks")
    suspend fun createTask(@Body request: CreateTaskRequest): Response<TaskResponse>

    /**
     * Tasks given to the current user, while getCreatedTasks below lists tasks that user issued.
     */
    @GET("tasks/assigned")
    suspend fun getAssignedTasks(): Response<List<TaskResponse>>

    @GET("tasks/created")
    suspend fun getCreatedTasks(): Response<List<TaskResponse>>

    /**
     * Changes only the status of the task whose id fills the path.
     */
    @PUT("tasks/{id}/status")
    suspend fun updateTaskStatus(
        @Path("id") taskId: String,
        @Body request: UpdateTaskStatusRequest
    ): Response<SuccessResponse>

    // ===== ADMIN =====
    @GET("admin/users")
    suspend fun adminGetUsers(): Response<List<AdminUserResponse>>

    /**
     * Admin endpoints share the admin/users prefix and take the target user's id in the path where
     * one applies.
     */
    @POST("admin/users")
    suspend fun adminCreateUser(@Body request: CreateUserRequest): Response<SuccessResponse>

    @DELETE("admin/users/{id}")
    suspend fun adminDeleteUser(@Path("id") userId: String): Response<SuccessResponse>

    @PUT("admin/users/{id}/password")
    suspend fun adminResetPassword(
        @Path("id") userId: String,
        @Body request: ResetPasswordRequest
    ): Response<SuccessResponse>

    /**
     * The request body carries the new admin flag for the target user.
     */
    @PUT("admin/users/{id}/admin")
    suspend fun adminSetAdmin(
        @Path("id") userId: String,
        @Body request: SetAdminRequest
    ): Response<SuccessResponse>

    /**
     * The returned ImpersonateResponse is what lets the app switch sessions; MainActivity then
     * disconnects the socket and reloads the main screen.
     */
    @POST("admin/users/{id}/impersonate")
    suspend fun adminImpersonateUser(@Path("id") userId: String): Response<ImpersonateResponse>

    /**
     * Unlike updateProfile, this edits another user chosen by id.
     */
    @PUT("admin/users/{id}")
    suspend fun adminUpdateUser(
        @Path("id") userId: String,
        @Body request: AdminUpdateUserRequest
    ): Response<SuccessResponse>

    /**
     * Posts one notification request to the server for delivery to all users.
     */
    @POST("admin/notify")
    suspend fun adminNotifyAll(@Body request: NotifyRequest): Response<SuccessResponse>
}
