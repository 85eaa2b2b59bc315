/*
 * Serializable task-creation body: title and assignedTo are required, description and deadline
 * default to null, and markers default to empty.
 */
package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateTaskRequest(
    val title: String,
    val description: String? = null,
    val assignedTo: String,
    val markers: List<TaskMarkerDto> = emptyList(),
    val deadline: String? = null
)
