/*
 * Keeps the login session in a private SharedPreferences file: access and refresh tokens, user id,
 * admin and profile-complete flags, plus a remember-device flag and a saved callsign. saveTokens
 * writes with commit, so the values are on disk when it returns, while the other writers use
 * apply. clearTokens removes only the session keys, leaving remember-device and callsign in place
 * for the next login. The suspend functions never switch threads, so they run on whatever thread
 * the caller uses, which lets AuthInterceptor wrap them in runBlocking.
 */
package com.lorsaza.app.data.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TokenManager @Inject constructor(
    @ApplicationContext context: Context
) {
    /**
     * The class is a singleton, so the whole app shares this one preferences instance and its
     * in-memory cache.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "omb78_prefs",
        Context.MODE_PRIVATE
    )

    suspend fun saveTokens(
        access: String,
        refresh: String,
        userId: String,
        isAdmin: Boolean,
        isProfileComplete: Boolean
    ) {
        Log.d("TokenManager", "Saving tokens: userId=$userId")
        // commit blocks the calling thread until the write completes.
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, access)
            .putString(KEY_REFRESH_TOKEN, refresh)
            .putString(KEY_USER_ID, userId)
            .putBoolean(KEY_IS_ADMIN, isAdmin)
            .putBoolean(KEY_IS_PROFILE_COMPLETE, isProfileComplete)
            .commit()
        Log.d("TokenManager", "Tokens saved successfully")
    }

    suspend fun getAccessToken(): String? {
        val token = prefs.getString(KEY_ACCESS_TOKEN, null)
        Log.d("TokenManager", "getAccessToken: ${if (token != null) "present" else "NULL"}")
        return token
    }

    suspend fun getRefreshToken(): String? {
        val token = prefs.getString(KEY_REFRESH_TOKEN, null)
        Log.d("TokenManager", "getRefreshToken: ${if (token != null) "present" else "NULL"}")
        return token
    }

    fun getUserId(): String? = prefs.getString(KEY_USER_ID, null)

    fun isAdmin(): Boolean = prefs.getBoolean(KEY_IS_ADMIN, false)

    fun isProfileComplete(): Boolean = prefs.getBoolean(KEY_IS_PROFILE_COMPLETE, false)

    fun setRememberDevice(remember: Boolean) {
        prefs.edit().putBoolean(KEY_REMEMBER_DEVICE, remember).apply()
    }

    fun isRememberDevice(): Boolean = prefs.getBoolean(KEY_REMEMBER_DEVICE, false)

    fun saveCallsign(callsign: String) {
        prefs.edit().putString(KEY_CALLSIGN, callsign).apply()
    }

    fun getSavedCallsign(): String? = prefs.getString(KEY_CALLSIGN, null)

    /**
     * apply updates the in-memory map at once, so a getAccessToken right after this returns null
     * even before the disk write finishes.
     */
    suspend fun clearTokens() {
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_IS_ADMIN)
            .remove(KEY_IS_PROFILE_COMPLETE)
            .apply()
    }

    /**
     * Needs both parts: remember-device true with a stored refresh token gives true; after
     * clearTokens the refresh token is gone, so it gives false even though remember-device is
     * kept.
     */
    fun hasValidSession(): Boolean {
        return isRememberDevice() && getRefreshTokenSync() != null
    }

    /**
     * A non-suspend read, so hasValidSession can be called outside a coroutine.
     */
    private fun getRefreshTokenSync(): String? {
        return prefs.getString(KEY_REFRESH_TOKEN, null)
    }

    companion object {
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_IS_ADMIN = "is_admin"
        private const val KEY_IS_PROFILE_COMPLETE = "is_profile_complete"
        private const val KEY_REMEMBER_DEVICE = "remember_device"
        private const val KEY_CALLSIGN = "callsign"
    }
}
