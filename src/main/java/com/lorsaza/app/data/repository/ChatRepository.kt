/*
 * Wraps the chat and user endpoints of ApiService in suspend functions that return ApiResult
 * instead of throwing. Each method makes one service call. A successful response becomes
 * ApiResult.Success. A non-successful status becomes ApiResult.Error with a fixed Russian message
 * and the HTTP code, and a thrown exception becomes an error with no code. The singleton holds no
 * state besides the service, so its calls need no particular order.
 */
package com.lorsaza.app.data.repository

import com.lorsaza.app.data.remote.ApiService
import com.lorsaza.app.data.remote.dto.ChatResponse
import com.lorsaza.app.data.remote.dto.CreateChatRequest
import com.lorsaza.app.data.remote.dto.MessageResponse
import com.lorsaza.app.data.remote.dto.SendMessageRequest
import com.lorsaza.app.data.remote.dto.UserResponse
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService
) {

    suspend fun getChats(): ApiResult<List<ChatResponse>> {
        return try {
            val response = api.getChats()
            if (response.isSuccessful) {
                // A successful response with no body yields an empty list rather than an error.
                ApiResult.Success(response.body() ?: emptyList())
            } else {
                ApiResult.Error("Ошибка загрузки чатов", response.code())
            }
        } catch (e: Exception) {
            // Network and other exceptions land here; the error carries the exception's localized
            // message and no status code argument.
            ApiResult.Error("Ошибка подключения: ${e.localizedMessage}")
        }
    }

    suspend fun createChat(
        memberIds: List<String>,
        name: String? = null,
        isGroup: Boolean = false
    ): ApiResult<ChatResponse> {
        return try {
            val response = api.createChat(CreateChatRequest(memberIds, name, isGroup))
            if (response.isSuccessful) {
                // Unlike the list methods there is no empty-body fallback; the `!!` makes a null
                // body throw, and that exception is handled by the catch below.
                ApiResult.Success(response.body()!!)
            } else {
                ApiResult.Error("Ошибка создания чата", response.code())
            }
        } catch (e: Exception) {
            ApiResult.Error("Ошибка подключения: ${e.localizedMessage}")
        }
    }

    /**
     * page defaults to 0 and is forwarded unchanged to the service.
     */
    suspend fun getMessages(chatId: String, page: Int = 0): ApiResult<List<MessageResponse>> {
        return try {
            val response = api.getMessages(chatId, page)
            if (response.isSuccessful) {
                ApiResult.Success(response.body() ?: emptyList())
            } else {
                ApiResult.Error("Ошибка загрузки сообщений", response.code())
            }
        } catch (e: Exception) {
            ApiResult.Error("Ошибка подключения: ${e.localizedMessage}")
        }
    }

    /**
     * Called with only chatId and content, this sends a "text" message with no file URL and no
     * reply reference.
     */
    suspend fun sendMessage(
        chatId: String,
        content: String?,
        messageType: String = "text",
        fileUrl: String? = null,
        replyTo: String? = null
    ): ApiResult<MessageResponse> {
        return try {
            val response = api.sendMessage(
                chatId,
                SendMessageRequest(content, messageType, fileUrl, replyTo)
            )
            if (response.isSuccessful) {
                ApiResult.Success(response.body()!!)
            } else {
                ApiResult.Error("Ошибка отправки", response.code())
            }
        } catch (e: Exception) {
            ApiResult.Error("Ошибка подключения: ${e.localizedMessage}")
        }
    }

    /**
     * Every filter defaults to null, so a call with no arguments forwards four nulls to
     * ApiService.getUsers.
     */
    suspend fun getUsers(
        rank: String? = null,
        unit: String? = null,
        position: String? = null,
        search: String? = null
    ): ApiResult<List<UserResponse>> {
        return try {
            val response = api.getUsers(rank, unit, position, search)
            if (response.isSuccessful) {
                ApiResult.Success(response.body() ?: emptyList())
            } else {
                ApiResult.Error("Ошибка загрузки пользователей", response.code())
            }
        } catch (e: Exception) {
            ApiResult.Error("Ошибка подключения: ${e.localizedMessage}")
        }
    }
}
