/*
 * Wraps the auth calls of ApiService and keeps the resulting session in TokenManager. It returns
 * ApiResult, so callers branch on success or error instead of catching exceptions. Both login and
 * refreshSession store the full token set when a response succeeds. Refreshing needs a stored
 * refresh token, and both logout and a rejected refresh clear the stored tokens.
 */
package com.lorsaza.app.data.repository

import com.lorsaza.app.data.local.TokenManager
import com.lorsaza.app.data.remote.ApiService
import com.lorsaza.app.data.remote.dto.LoginRequest
import com.lorsaza.app.data.remote.dto.LoginResponse
import com.lorsaza.app.data.remote.dto.RefreshRequest
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Репозиторий авторизации: вход, восстановление сессии и выход.
 */
@Singleton
class AuthRepository @Inject constructor(
    private val api: ApiService,
    private val tokenManager: TokenManager
) {
    /**
     * Any non-success HTTP status is reported as wrong credentials along with its status code. A
     * thrown exception becomes an Error with the default code 0.
     */
    suspend fun login(callsign: String, password: String, remember: Boolean): ApiResult<LoginResponse> {
        return try {
            val response = api.login(LoginRequest(callsign, password))
            if (response.isSuccessful) {
                // A successful response is assumed to carry a body; a null body throws here and is
                // reported through the catch as a connection error.
                val body = response.body()!!
                tokenManager.saveTokens(
                    access = body.accessToken,
                    refresh = body.refreshToken,
                    userId = body.userId,
                    isAdmin = body.isAdmin,
                    isProfileComplete = body.isProfileComplete
                )
                // The remember flag is stored on every successful login, but the callsign only
                // when remember is true.
                tokenManager.setRememberDevice(remember)
                if (remember) tokenManager.saveCallsign(callsign)
                ApiResult.Success(body)
            } else {
                ApiResult.Error("Неверный позывной или пароль", response.code())
            }
        } catch (e: Exception) {
            ApiResult.Error("Ошибка подключения к серверу: ${e.localizedMessage}")
        }
    }

    /**
     * Попытка восстановить сессию по сохранённому refresh token
     */
    suspend fun refreshSession(): ApiResult<LoginResponse> {
        // With no stored refresh token, this returns an Error without making any network call.
        val refreshToken = tokenManager.getRefreshToken()
            ?: return ApiResult.Error("Нет refresh token")
        return try {
            val response = api.refreshToken(RefreshRequest(refreshToken))
            if (response.isSuccessful) {
                val body = response.body()!!
                tokenManager.saveTokens(
                    access = body.accessToken,
                    refresh = body.refreshToken,
                    userId = body.userId,
                    isAdmin = body.isAdmin,
                    isProfileComplete = body.isProfileComplete
                )
                ApiResult.Success(body)
            } else {
                // A rejected refresh wipes the stored tokens, while a thrown exception below
                // leaves them in place for a later attempt.
                tokenManager.clearTokens()
                ApiResult.Error("Сессия истекла")
            }
        } catch (e: Exception) {
            ApiResult.Error("Ошибка подключения: ${e.localizedMessage}")
        }
    }

    fun hasRememberedSession(): Boolean = tokenManager.hasValidSession()

    fun isProfileComplete(): Boolean = tokenManager.isProfileComplete()

    suspend fun logout() {
        tokenManager.clearTokens()
    }
}
