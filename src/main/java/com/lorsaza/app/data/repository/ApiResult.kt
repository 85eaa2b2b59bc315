package com.lorsaza.app.data.repository

/**
 * Результат сетевого вызова.
 * Используется в репозиториях для обработки успеха/ошибки.
 */
sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    /**
     * Code stays 0 when no HTTP status is passed, as for connection failures.
     */
    data class Error(val message: String, val code: Int = 0) : ApiResult<Nothing>()
}
