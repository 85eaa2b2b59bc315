/*
 * Adds a Bearer Authorization header to each outgoing OkHttp request when an access token is
 * stored. If there is no token, or reading it throws, the request goes out unchanged and a log
 * line records this. runBlocking lets OkHttp's synchronous interceptor call the suspend getter on
 * the call's own thread.
 */
package com.lorsaza.app.data.remote

import android.util.Log
import com.lorsaza.app.data.local.TokenManager
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthInterceptor @Inject constructor(
    private val tokenManager: TokenManager
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // Synchronous token read using runBlocking
        val token = try {
            runBlocking { tokenManager.getAccessToken() }
        } catch (e: Exception) {
            Log.e("AuthInterceptor", "Failed to read token: ${e.message}")
            null
        }

        val request: Request = if (token != null) {
            Log.d("AuthInterceptor", "Adding Authorization header for ${chain.request().url}")
            chain.request().newBuilder()
                .addHeader("Authorization", "Bearer $token")
                .build()
        } else {
            Log.w("AuthInterceptor", "No token for ${chain.request().url}")
            chain.request()
        }

        // addHeader appends, so the header is added in addition to any Authorization header the
        // original request already had.
        return chain.proceed(request)
    }
}
