/*
 * Serializable body carrying just a new task status, as an unchecked free-form string.
 */
package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateTaskStatusRequest(
    val status: String,
)
