// Stand-in for the app's server, written for local runs and tests: REST, WebSocket and geo on one port, all in memory.
package com.lorsaza.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.content.streamProvider
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.host
import io.ktor.server.request.port
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json

/** The account the server starts with; both pass the app's login checks. */
const val ADMIN_CALLSIGN = "Админ"
const val ADMIN_PASSWORD = "Admin2024"

/** The port the app's settings point at. */
const val DEFAULT_PORT = 8078

/** A running server; [stop] ends it. */
class StubServer internal constructor(private val engine: ApplicationEngine) {
    fun stop() = engine.stop(0, 1_000)
}

/** Starts a fresh server (one admin, nothing else) on 127.0.0.1:[port] and returns once it listens. */
fun startStubServer(port: Int = DEFAULT_PORT): StubServer {
    val store = Store(ADMIN_CALLSIGN, ADMIN_PASSWORD)
    val engine = embeddedServer(CIO, port = port, host = "127.0.0.1") { stubModule(store) }
    engine.start(wait = false)
    return StubServer(engine)
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: DEFAULT_PORT
    startStubServer(port)
    println("Stub server at http://127.0.0.1:$port/ (admin $ADMIN_CALLSIGN / $ADMIN_PASSWORD)")
    Thread.currentThread().join()
}

private val wsJson = Json { ignoreUnknownKeys = true }

/** The caller named by the Bearer token, or null after answering 401. */
private suspend fun ApplicationCall.caller(store: Store): User? {
    val token = request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")?.trim()
    val user = token?.let { store.userByAccess(it) }
    if (user == null) respond(HttpStatusCode.Unauthorized, ErrorResponse("Требуется авторизация"))
    return user
}

/** The caller if an admin, or null after answering 401 or 403. */
private suspend fun ApplicationCall.admin(store: Store): User? {
    val user = caller(store) ?: return null
    if (!user.isAdmin) {
        respond(HttpStatusCode.Forbidden, ErrorResponse("Нужны права администратора"))
        return null
    }
    return user
}

private suspend fun ApplicationCall.fail(status: HttpStatusCode, text: String) =
    respond(status, ErrorResponse(text))

private fun Application.stubModule(store: Store) {
    install(ContentNegotiation) {
        json(Json { encodeDefaults = true; ignoreUnknownKeys = true })
    }
    install(WebSockets)

    routing {
        // ===== AUTH =====
        post("/auth/login") {
            val req = call.receive<LoginRequest>()
            val user = store.findByCallsign(req.callsign)
            if (user == null || !user.checkPassword(req.password)) {
                return@post call.fail(HttpStatusCode.Unauthorized, "Неверный позывной или пароль")
            }
            call.respond(store.issueTokens(user))
        }

        post("/auth/refresh") {
            val req = call.receive<RefreshRequest>()
            val user = store.refreshTokens.remove(req.refreshToken)?.let { store.users[it] }
                ?: return@post call.fail(HttpStatusCode.Unauthorized, "Сессия истекла")
            call.respond(store.issueTokens(user))
        }

        // ===== USERS =====
        get("/users/me") {
            val me = call.caller(store) ?: return@get
            call.respond(store.userResponse(me))
        }

        put("/users/me") {
            val me = call.caller(store) ?: return@put
            val p = call.receive<UserProfileUpdate>()
            synchronized(store.lock) {
                me.rank = p.rank; me.lastName = p.lastName; me.firstName = p.firstName
                me.patronymic = p.patronymic; me.birthDate = p.birthDate; me.unit = p.unit
                me.position = p.position; me.phone = p.phone; me.showLocation = p.showLocation
            }
            call.respond(SuccessResponse("Профиль обновлён"))
        }

        post("/users/me/avatar") {
            val me = call.caller(store) ?: return@post
            var name: String? = null
            call.receiveMultipart().forEachPart { part ->
                if (part is PartData.FileItem && part.name == "avatar" && name == null) {
                    val bytes = part.streamProvider().use { it.readBytes() }
                    val ext = part.originalFileName?.substringAfterLast('.', "")
                        ?.takeIf { it.isNotBlank() && it.length <= 5 } ?: "jpg"
                    val type = part.contentType?.takeIf { it.contentSubtype != "*" } ?: ContentType.Image.JPEG
                    if (bytes.isNotEmpty()) name = "${newId()}.$ext".also { store.avatars[it] = Avatar(bytes, type.toString()) }
                }
                part.dispose()
            }
            val stored = name ?: return@post call.fail(HttpStatusCode.BadRequest, "Нет файла avatar")
            val url = "http://${call.request.host()}:${call.request.port()}/avatars/$stored"
            me.avatarUrl = url
            call.respond(AvatarResponse(url))
        }

        get("/avatars/{name}") {
            val avatar = store.avatars[call.parameters["name"]]
                ?: return@get call.fail(HttpStatusCode.NotFound, "Файл не найден")
            call.respondBytes(avatar.bytes, ContentType.parse(avatar.contentType))
        }

        get("/users/{id}") {
            call.caller(store) ?: return@get
            val user = store.users[call.parameters["id"]]
                ?: return@get call.fail(HttpStatusCode.NotFound, "Пользователь не найден")
            call.respond(store.userResponse(user))
        }

        get("/users") {
            val me = call.caller(store) ?: return@get
            val q = call.request.queryParameters
            val rank = q["rank"]?.takeIf { it.isNotBlank() }
            val unit = q["unit"]?.takeIf { it.isNotBlank() }
            val position = q["position"]?.takeIf { it.isNotBlank() }
            val search = q["search"]?.trim()?.takeIf { it.isNotEmpty() }
            val list = store.users.values
                .filter { it.id != me.id }
                .filter { rank == null || it.rank == rank }
                .filter { unit == null || it.unit == unit }
                .filter { position == null || it.position == position }
                .filter { u ->
                    search == null || listOf(u.callsign, u.lastName, u.firstName, u.patronymic)
                        .any { it?.contains(search, ignoreCase = true) == true }
                }
                .sortedBy { it.callsign.lowercase() }
                .map { store.userResponse(it) }
            call.respond(list)
        }

        // ===== LOCATION =====
        put("/location") {
            val me = call.caller(store) ?: return@put
            val req = call.receive<LocationUpdate>()
            synchronized(store.lock) {
                me.latitude = req.latitude
                me.longitude = req.longitude
                me.locationUpdatedAt = now()
            }
            call.respond(SuccessResponse("Местоположение обновлено"))
        }

        get("/location/all") {
            call.caller(store) ?: return@get
            val list = store.users.values.mapNotNull { u ->
                synchronized(store.lock) {
                    val lat = u.latitude
                    val lon = u.longitude
                    val at = u.locationUpdatedAt
                    if (!u.showLocation || lat == null || lon == null || at == null) null
                    else UserLocationResponse(u.id, u.callsign, u.avatarUrl, lat, lon, at, store.isOnline(u))
                }
            }
            call.respond(list)
        }

        // ===== CHATS =====
        get("/chats") {
            val me = call.caller(store) ?: return@get
            val list = store.chatsOf(me.id)
                .map { store.chatResponse(it, me.id) to it }
                .sortedByDescending { (resp, chat) -> Instant.parse(resp.lastMessage?.createdAt ?: chat.createdAt) }
                .map { it.first }
            call.respond(list)
        }

        post("/chats") {
            val me = call.caller(store) ?: return@post
            val req = call.receive<CreateChatRequest>()
            val memberIds = (listOf(me.id) + req.memberIds).distinct()
            if (memberIds.any { !store.users.containsKey(it) }) {
                return@post call.fail(HttpStatusCode.BadRequest, "Пользователь не найден")
            }
            val chat = synchronized(store.lock) {
                val direct = !req.isGroup && memberIds.size == 2
                val existing = if (direct) {
                    store.chats.values.firstOrNull { !it.isGroup && it.memberIds.toSet() == memberIds.toSet() }
                } else null
                existing ?: Chat(newId(), req.name?.takeIf { it.isNotBlank() }, !direct, memberIds)
                    .also { store.chats[it.id] = it }
            }
            call.respond(store.chatResponse(chat, me.id))
        }

        get("/chats/{id}/messages") {
            val me = call.caller(store) ?: return@get
            val chat = store.chats[call.parameters["id"]]
                ?: return@get call.fail(HttpStatusCode.NotFound, "Чат не найден")
            if (me.id !in chat.memberIds) return@get call.fail(HttpStatusCode.Forbidden, "Нет доступа к чату")
            val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            val size = call.request.queryParameters["size"]?.toIntOrNull()?.coerceIn(1, 500) ?: 50
            val list = synchronized(store.lock) {
                val pageItems = chat.messages.asReversed().drop(page * size).take(size)
                val answer = pageItems.map { store.messageResponse(it) }
                // Fetching a page counts as reading the other members' messages on it.
                pageItems.filter { it.senderId != me.id }.forEach { it.isRead = true }
                answer
            }
            call.respond(list)
        }

        post("/chats/{id}/messages") {
            val me = call.caller(store) ?: return@post
            val chat = store.chats[call.parameters["id"]]
                ?: return@post call.fail(HttpStatusCode.NotFound, "Чат не найден")
            if (me.id !in chat.memberIds) return@post call.fail(HttpStatusCode.Forbidden, "Нет доступа к чату")
            val req = call.receive<SendMessageRequest>()
            if (req.content.isNullOrBlank() && req.fileUrl.isNullOrBlank()) {
                return@post call.fail(HttpStatusCode.BadRequest, "Пустое сообщение")
            }
            val message = Message(
                id = newId(), chatId = chat.id, senderId = me.id, senderCallsign = me.callsign,
                content = req.content, messageType = req.messageType, fileUrl = req.fileUrl,
                replyTo = req.replyTo, createdAt = now()
            )
            synchronized(store.lock) { chat.messages.add(message) }
            store.push(
                chat.memberIds,
                WsMessage(
                    type = "message", chatId = chat.id, senderId = me.id, senderCallsign = me.callsign,
                    content = message.content, messageType = message.messageType, fileUrl = message.fileUrl,
                    messageId = message.id, replyTo = message.replyTo, timestamp = message.createdAt
                )
            )
            call.respond(store.messageResponse(message))
        }

        // ===== TASKS =====
        post("/tasks") {
            val me = call.caller(store) ?: return@post
            val req = call.receive<CreateTaskRequest>()
            if (req.title.isBlank()) return@post call.fail(HttpStatusCode.BadRequest, "Введите заголовок")
            if (!store.users.containsKey(req.assignedTo)) return@post call.fail(HttpStatusCode.BadRequest, "Исполнитель не найден")
            val task = Task(
                id = newId(), title = req.title, description = req.description, assignedById = me.id,
                assignedToId = req.assignedTo, markers = req.markers.map { it.copy(id = it.id ?: newId()) },
                deadline = req.deadline
            )
            store.tasks[task.id] = task
            call.respond(store.taskResponse(task))
        }

        get("/tasks/assigned") {
            val me = call.caller(store) ?: return@get
            call.respond(store.tasks.values.filter { it.assignedToId == me.id }
                .sortedByDescending { Instant.parse(it.createdAt) }.map { store.taskResponse(it) })
        }

        get("/tasks/created") {
            val me = call.caller(store) ?: return@get
            call.respond(store.tasks.values.filter { it.assignedById == me.id }
                .sortedByDescending { Instant.parse(it.createdAt) }.map { store.taskResponse(it) })
        }

        put("/tasks/{id}/status") {
            val me = call.caller(store) ?: return@put
            val task = store.tasks[call.parameters["id"]]
                ?: return@put call.fail(HttpStatusCode.NotFound, "Задача не найдена")
            if (me.id != task.assignedToId && me.id != task.assignedById) {
                return@put call.fail(HttpStatusCode.Forbidden, "Нет доступа к задаче")
            }
            val req = call.receive<UpdateTaskStatusRequest>()
            if (req.status.isBlank()) return@put call.fail(HttpStatusCode.BadRequest, "Пустой статус")
            task.status = req.status
            call.respond(SuccessResponse("Статус обновлён"))
        }

        // ===== ADMIN =====
        get("/admin/users") {
            call.admin(store) ?: return@get
            call.respond(store.users.values.sortedBy { Instant.parse(it.createdAt) }.map { store.adminUserResponse(it) })
        }

        post("/admin/users") {
            call.admin(store) ?: return@post
            val req = call.receive<CreateUserRequest>()
            // The app shows this call's error body as it is, so its errors are plain text.
            if (req.callsign.isBlank() || req.password.isBlank()) {
                return@post call.respondText("Укажите позывной и пароль", status = HttpStatusCode.BadRequest)
            }
            val created = synchronized(store.lock) {
                if (store.findByCallsign(req.callsign) != null) null
                else User(newId(), req.callsign.trim(), req.password, isAdmin = false).also { store.users[it.id] = it }
            }
            if (created == null) {
                return@post call.respondText("Позывной уже занят", status = HttpStatusCode.Conflict)
            }
            call.respond(SuccessResponse("Пользователь создан"))
        }

        delete("/admin/users/{id}") {
            call.admin(store) ?: return@delete
            val user = store.users.remove(call.parameters["id"])
                ?: return@delete call.fail(HttpStatusCode.NotFound, "Пользователь не найден")
            store.accessTokens.values.removeIf { it == user.id }
            store.refreshTokens.values.removeIf { it == user.id }
            store.chats.values.removeIf { !it.isGroup && user.id in it.memberIds }
            store.sockets[user.id]?.toList()?.forEach {
                runCatching { it.close(CloseReason(CloseReason.Codes.NORMAL, "Пользователь удалён")) }
            }
            call.respond(SuccessResponse("Пользователь удалён"))
        }

        put("/admin/users/{id}/password") {
            call.admin(store) ?: return@put
            val user = store.users[call.parameters["id"]]
                ?: return@put call.fail(HttpStatusCode.NotFound, "Пользователь не найден")
            val req = call.receive<ResetPasswordRequest>()
            if (req.newPassword.isBlank()) return@put call.fail(HttpStatusCode.BadRequest, "Пустой пароль")
            user.setPassword(req.newPassword)
            call.respond(SuccessResponse("Пароль изменён"))
        }

        put("/admin/users/{id}/admin") {
            call.admin(store) ?: return@put
            val user = store.users[call.parameters["id"]]
                ?: return@put call.fail(HttpStatusCode.NotFound, "Пользователь не найден")
            user.isAdmin = call.receive<SetAdminRequest>().isAdmin
            call.respond(SuccessResponse("Права изменены"))
        }

        post("/admin/users/{id}/impersonate") {
            call.admin(store) ?: return@post
            val user = store.users[call.parameters["id"]]
                ?: return@post call.fail(HttpStatusCode.NotFound, "Пользователь не найден")
            val tokens = store.issueTokens(user)
            call.respond(ImpersonateResponse(tokens.accessToken, tokens.refreshToken, user.id, user.callsign))
        }

        put("/admin/users/{id}") {
            call.admin(store) ?: return@put
            val user = store.users[call.parameters["id"]]
                ?: return@put call.fail(HttpStatusCode.NotFound, "Пользователь не найден")
            val r = call.receive<AdminUpdateUserRequest>()
            synchronized(store.lock) {
                r.rank?.let { user.rank = it }
                r.lastName?.let { user.lastName = it }
                r.firstName?.let { user.firstName = it }
                r.patronymic?.let { user.patronymic = it }
                r.birthDate?.let { user.birthDate = it }
                r.unit?.let { user.unit = it }
                r.position?.let { user.position = it }
                r.phone?.let { user.phone = it }
            }
            call.respond(SuccessResponse("Профиль обновлён"))
        }

        // ===== GEO (no auth) =====
        get("/geo/search") {
            call.respond(searchPlaces(call.request.queryParameters["q"].orEmpty()))
        }

        get("/geo/route") {
            val start = parseLatLon(call.request.queryParameters["start"])
            val end = parseLatLon(call.request.queryParameters["end"])
            if (start == null || end == null) {
                return@get call.fail(HttpStatusCode.BadRequest, "Нужны start и end в виде lat,lon")
            }
            call.respond(routeFeature(start, end))
        }

        // ===== WEBSOCKET =====
        route("/ws/chat") {
            // An unknown token is refused before the upgrade, so the client sees a failed connect.
            intercept(ApplicationCallPipeline.Plugins) {
                val token = call.request.queryParameters["token"]
                if (token == null || store.userByAccess(token) == null) {
                    call.respond(HttpStatusCode.Unauthorized, ErrorResponse("Неизвестный токен"))
                    finish()
                }
            }
            webSocket {
                val user = call.request.queryParameters["token"]?.let { store.userByAccess(it) } ?: return@webSocket
                val own = store.sockets.computeIfAbsent(user.id) { ConcurrentHashMap.newKeySet() }
                val first = synchronized(store.lock) { own.isEmpty().also { own.add(this) } }
                if (first) {
                    store.push(store.contactsOf(user.id), WsMessage(type = "online", senderId = user.id, senderCallsign = user.callsign, timestamp = now()))
                }
                try {
                    for (frame in incoming) {
                        if (frame !is Frame.Text) continue
                        val msg = runCatching { wsJson.decodeFromString(WsMessage.serializer(), frame.readText()) }
                            .getOrNull() ?: continue
                        val chat = msg.chatId?.let { store.chats[it] } ?: continue
                        if (user.id !in chat.memberIds) continue
                        when (msg.type) {
                            "typing" -> store.push(
                                chat.memberIds - user.id,
                                WsMessage(type = "typing", chatId = chat.id, senderId = user.id, senderCallsign = user.callsign, timestamp = now())
                            )
                            "read" -> synchronized(store.lock) {
                                chat.messages.firstOrNull { it.id == msg.messageId && it.senderId != user.id }?.isRead = true
                            }
                            // "message" frames are ignored: messages arrive through REST.
                        }
                    }
                } finally {
                    val last = synchronized(store.lock) { own.remove(this); own.isEmpty() }
                    if (last) {
                        val at = now()
                        user.lastSeen = at
                        store.push(store.contactsOf(user.id), WsMessage(type = "offline", senderId = user.id, senderCallsign = user.callsign, timestamp = at))
                    }
                }
            }
        }
    }
}
