/*
 * Holds one task decoded with kotlinx.serialization; only id, title and createdAt must be present,
 * while missing fields fall back to defaults, such as status "pending" and no markers.
 */
package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TaskResponse(
    val id: String,
    val title: String,
    val description: String? = null,
    val assignedBy: UserResponse? = null,
    val assignedTo: UserResponse? = null,
    val status: String = "pending",
    val markers: List<TaskMarkerDto> = emptyList(),
    val deadline: String? = null,
    val createdAt: String
)
