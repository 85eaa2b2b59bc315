// Stand-in for the app's server, written for local runs and tests: the JSON shapes, named as in the app's data/remote/dto and WsMessage.
package com.lorsaza.stub

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val callsign: String, val password: String)

@Serializable
data class RefreshRequest(val refreshToken: String)

@Serializable
data class LoginResponse(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val isProfileComplete: Boolean,
    val isAdmin: Boolean
)

@Serializable
data class ErrorResponse(val error: String)

@Serializable
data class SuccessResponse(val message: String)

@Serializable
data class UserResponse(
    val id: String,
    val callsign: String,
    val rank: String?,
    val lastName: String?,
    val firstName: String?,
    val patronymic: String?,
    val birthDate: String?,
    val unit: String?,
    val position: String?,
    val phone: String?,
    val avatarUrl: String?,
    val isAdmin: Boolean,
    val isProfileComplete: Boolean,
    val isOnline: Boolean,
    val lastSeen: String?,
    val showLocation: Boolean
)

@Serializable
data class AdminUserResponse(
    val id: String,
    val callsign: String,
    val rank: String?,
    val lastName: String?,
    val firstName: String?,
    val patronymic: String?,
    val birthDate: String?,
    val unit: String?,
    val position: String?,
    val phone: String?,
    val avatarUrl: String?,
    val isAdmin: Boolean,
    val isProfileComplete: Boolean,
    val isOnline: Boolean,
    val lastSeen: String?,
    val showLocation: Boolean,
    val createdAt: String
)

@Serializable
data class UserProfileUpdate(
    val rank: String,
    val lastName: String,
    val firstName: String,
    val patronymic: String,
    val birthDate: String,
    val unit: String,
    val position: String,
    val phone: String,
    val showLocation: Boolean = false
)

@Serializable
data class AdminUpdateUserRequest(
    val rank: String? = null,
    val lastName: String? = null,
    val firstName: String? = null,
    val patronymic: String? = null,
    val birthDate: String? = null,
    val unit: String? = null,
    val position: String? = null,
    val phone: String? = null
)

@Serializable
data class AvatarResponse(val avatarUrl: String)

@Serializable
data class LocationUpdate(val latitude: Double, val longitude: Double)

@Serializable
data class UserLocationResponse(
    val userId: String,
    val callsign: String,
    val avatarUrl: String?,
    val latitude: Double,
    val longitude: Double,
    val updatedAt: String,
    val isOnline: Boolean
)

@Serializable
data class MessageResponse(
    val id: String,
    val chatId: String,
    val senderId: String,
    val senderCallsign: String?,
    val content: String?,
    val messageType: String,
    val fileUrl: String?,
    val replyTo: String?,
    val isRead: Boolean,
    val createdAt: String
)

@Serializable
data class ChatResponse(
    val id: String,
    val name: String?,
    val isGroup: Boolean,
    val avatarUrl: String?,
    val lastMessage: MessageResponse?,
    val unreadCount: Int,
    val members: List<UserResponse>
)

@Serializable
data class CreateChatRequest(
    val memberIds: List<String>,
    val name: String? = null,
    val isGroup: Boolean = false
)

@Serializable
data class SendMessageRequest(
    val content: String? = null,
    val messageType: String = "text",
    val fileUrl: String? = null,
    val replyTo: String? = null
)

@Serializable
data class TaskMarkerDto(
    val id: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val sk42X: Double? = null,
    val sk42Y: Double? = null,
    val comment: String? = null
)

@Serializable
data class CreateTaskRequest(
    val title: String,
    val description: String? = null,
    val assignedTo: String,
    val markers: List<TaskMarkerDto> = emptyList(),
    val deadline: String? = null
)

@Serializable
data class TaskResponse(
    val id: String,
    val title: String,
    val description: String?,
    val assignedBy: UserResponse?,
    val assignedTo: UserResponse?,
    val status: String,
    val markers: List<TaskMarkerDto>,
    val deadline: String?,
    val createdAt: String
)

@Serializable
data class UpdateTaskStatusRequest(val status: String)

@Serializable
data class CreateUserRequest(val callsign: String, val password: String)

@Serializable
data class ResetPasswordRequest(val newPassword: String)

@Serializable
data class SetAdminRequest(val isAdmin: Boolean)

@Serializable
data class ImpersonateResponse(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val callsign: String
)

@Serializable
data class WsMessage(
    val type: String,
    val chatId: String? = null,
    val senderId: String? = null,
    val senderCallsign: String? = null,
    val content: String? = null,
    val messageType: String? = "text",
    val fileUrl: String? = null,
    val messageId: String? = null,
    val replyTo: String? = null,
    val timestamp: String? = null
)

@Serializable
data class Place(val name: String, val address: String, val lat: Double, val lon: Double)
