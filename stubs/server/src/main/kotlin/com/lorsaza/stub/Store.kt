// Stand-in for the app's server, written for local runs and tests: all its state, kept in memory.
package com.lorsaza.stub

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class User(
    val id: String,
    var callsign: String,
    password: String,
    var isAdmin: Boolean,
    val createdAt: String = now()
) {
    // Only a salted PBKDF2 hash of the password is kept, so no answer can give the password back.
    private val salt = ByteArray(16)
    private var passwordHash = ByteArray(0)
    init { setPassword(password) }

    fun setPassword(password: String) {
        SecureRandom().nextBytes(salt)
        passwordHash = hash(password)
    }

    fun checkPassword(password: String): Boolean = MessageDigest.isEqual(passwordHash, hash(password))

    private fun hash(password: String): ByteArray = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    var rank: String? = null
    var lastName: String? = null
    var firstName: String? = null
    var patronymic: String? = null
    var birthDate: String? = null
    var unit: String? = null
    var position: String? = null
    var phone: String? = null
    var avatarUrl: String? = null
    var showLocation = false
    var latitude: Double? = null
    var longitude: Double? = null
    var locationUpdatedAt: String? = null
    var lastSeen: String? = null

    val isProfileComplete: Boolean
        get() = listOf(rank, lastName, firstName, patronymic, birthDate, unit, position, phone)
            .all { !it.isNullOrBlank() }
}

class Chat(val id: String, val name: String?, val isGroup: Boolean, val memberIds: List<String>) {
    val createdAt = now()
    val messages = mutableListOf<Message>()
}

class Message(
    val id: String,
    val chatId: String,
    val senderId: String,
    val senderCallsign: String,
    val content: String?,
    val messageType: String,
    val fileUrl: String?,
    val replyTo: String?,
    val createdAt: String
) {
    var isRead = false
}

class Task(
    val id: String,
    val title: String,
    val description: String?,
    val assignedById: String,
    val assignedToId: String,
    val markers: List<TaskMarkerDto>,
    val deadline: String?,
    val createdAt: String = now()
) {
    var status = "pending"
}

class Avatar(val bytes: ByteArray, val contentType: String)

fun now(): String = Instant.now().toString()

fun newId(): String = UUID.randomUUID().toString()

/** Everything the server knows; one lock guards the compound changes. */
class Store(adminCallsign: String, adminPassword: String) {
    val lock = Any()
    val users = ConcurrentHashMap<String, User>()
    val accessTokens = ConcurrentHashMap<String, String>()
    val refreshTokens = ConcurrentHashMap<String, String>()
    val chats = ConcurrentHashMap<String, Chat>()
    val tasks = ConcurrentHashMap<String, Task>()
    val avatars = ConcurrentHashMap<String, Avatar>()
    val sockets = ConcurrentHashMap<String, MutableSet<DefaultWebSocketServerSession>>()

    private val json = Json { encodeDefaults = true }

    init {
        val admin = User(newId(), adminCallsign, adminPassword, isAdmin = true)
        users[admin.id] = admin
    }

    fun findByCallsign(callsign: String): User? =
        users.values.firstOrNull { it.callsign.equals(callsign.trim(), ignoreCase = true) }

    fun userByAccess(token: String): User? = accessTokens[token]?.let { users[it] }

    fun issueTokens(user: User): LoginResponse {
        val access = newId()
        val refresh = newId()
        accessTokens[access] = user.id
        refreshTokens[refresh] = user.id
        return LoginResponse(access, refresh, user.id, user.isProfileComplete, user.isAdmin)
    }

    fun isOnline(user: User): Boolean = !sockets[user.id].isNullOrEmpty()

    fun chatsOf(userId: String): List<Chat> = chats.values.filter { userId in it.memberIds }

    /** The people who share a chat with [userId], without that user. */
    fun contactsOf(userId: String): Set<String> =
        chatsOf(userId).flatMap { it.memberIds }.toSet() - userId

    suspend fun push(userIds: Collection<String>, message: WsMessage) {
        val text = json.encodeToString(message)
        for (id in userIds.toSet()) {
            for (session in sockets[id]?.toList().orEmpty()) {
                runCatching { session.send(Frame.Text(text)) }
            }
        }
    }

    fun userResponse(u: User) = UserResponse(
        id = u.id, callsign = u.callsign, rank = u.rank, lastName = u.lastName, firstName = u.firstName,
        patronymic = u.patronymic, birthDate = u.birthDate, unit = u.unit, position = u.position,
        phone = u.phone, avatarUrl = u.avatarUrl, isAdmin = u.isAdmin,
        isProfileComplete = u.isProfileComplete, isOnline = isOnline(u),
        lastSeen = u.lastSeen, showLocation = u.showLocation
    )

    fun adminUserResponse(u: User) = AdminUserResponse(
        id = u.id, callsign = u.callsign, rank = u.rank,
        lastName = u.lastName, firstName = u.firstName, patronymic = u.patronymic,
        birthDate = u.birthDate, unit = u.unit, position = u.position, phone = u.phone,
        avatarUrl = u.avatarUrl, isAdmin = u.isAdmin, isProfileComplete = u.isProfileComplete,
        isOnline = isOnline(u), lastSeen = u.lastSeen, showLocation = u.showLocation,
        createdAt = u.createdAt
    )

    fun messageResponse(m: Message) = MessageResponse(
        id = m.id, chatId = m.chatId, senderId = m.senderId, senderCallsign = m.senderCallsign,
        content = m.content, messageType = m.messageType, fileUrl = m.fileUrl,
        replyTo = m.replyTo, isRead = m.isRead, createdAt = m.createdAt
    )

    /** A direct chat is named and pictured after the other person, as the caller sees it. */
    fun chatResponse(c: Chat, callerId: String): ChatResponse = synchronized(lock) {
        val members = c.memberIds.mapNotNull { users[it] }
        val other = if (c.isGroup) null else members.firstOrNull { it.id != callerId }
        ChatResponse(
            id = c.id,
            name = c.name ?: other?.callsign,
            isGroup = c.isGroup,
            avatarUrl = other?.avatarUrl,
            lastMessage = c.messages.lastOrNull()?.let { messageResponse(it) },
            unreadCount = c.messages.count { it.senderId != callerId && !it.isRead },
            members = members.map { userResponse(it) }
        )
    }

    fun taskResponse(t: Task) = TaskResponse(
        id = t.id, title = t.title, description = t.description,
        assignedBy = users[t.assignedById]?.let { userResponse(it) },
        assignedTo = users[t.assignedToId]?.let { userResponse(it) },
        status = t.status, markers = t.markers, deadline = t.deadline, createdAt = t.createdAt
    )
}
