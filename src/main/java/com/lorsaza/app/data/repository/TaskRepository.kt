/*
 * Wraps each task call of ApiService in an ApiResult, so callers get Success or Error instead of a
 * Response or an exception. Every method calls the API, turns a successful status into Success
 * with the body, turns a failed status into Error with the HTTP code, and turns any thrown
 * exception into Error with its message.
 */
package com.lorsaza.app.data.repository

import com.lorsaza.app.data.remote.ApiService
import com.lorsaza.app.data.remote.dto.CreateTaskRequest
import com.lorsaza.app.data.remote.dto.SuccessResponse
import com.lorsaza.app.data.remote.dto.TaskResponse
import com.lorsaza.app.data.remote.dto.UpdateTaskStatusRequest
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TaskRepository @Inject constructor(
    private val api: ApiService
) {
    suspend fun getAssignedTasks(): ApiResult<List<TaskResponse>> {
        return try {
            val response = api.getAssignedTasks()
            // A successful response with no body becomes an empty list, not an Error.
            if (response.isSuccessful) ApiResult.Success(response.body() ?: emptyList())
            else ApiResult.Error("Ошибка загрузки задач", response.code())
        } catch (e: Exception) {
            // Network and parsing failures end here, and this Error gets no HTTP code argument.
            ApiResult.Error("Ошибка: ${e.localizedMessage}")
        }
    }

    suspend fun getCreatedTasks(): ApiResult<List<TaskResponse>> {
        return try {
            val response = api.getCreatedTasks()
            if (response.isSuccessful) ApiResult.Success(response.body() ?: emptyList())
            else ApiResult.Error("Ошибка загрузки задач", response.code())
        } catch (e: Exception) {
            ApiResult.Error("Ошибка: ${e.localizedMessage}")
        }
    }

    suspend fun createTask(request: CreateTaskRequest): ApiResult<TaskResponse> {
        return try {
            val response = api.createTask(request)
            // If a successful response has no body, !! throws, and the catch below turns that into
            // an Error with no HTTP code.
            if (response.isSuccessful) ApiResult.Success(response.body()!!)
            else ApiResult.Error("Ошибка создания задачи", response.code())
        } catch (e: Exception) {
            ApiResult.Error("Ошибка: ${e.localizedMessage}")
        }
    }

    suspend fun updateStatus(taskId: String, status: String): ApiResult<SuccessResponse> {
        return try {
            val response = api.updateTaskStatus(taskId, UpdateTaskStatusRequest(status))
            if (response.isSuccessful) ApiResult.Success(response.body()!!)
            else ApiResult.Error("Ошибка обновления", response.code())
        } catch (e: Exception) {
            ApiResult.Error("Ошибка: ${e.localizedMessage}")
        }
    }
}
