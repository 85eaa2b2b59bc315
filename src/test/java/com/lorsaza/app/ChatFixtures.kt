package com.lorsaza.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lorsaza.stub.ADMIN_CALLSIGN
import com.lorsaza.stub.ADMIN_PASSWORD
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Data for the chat and contacts tests, made over the stand-in's REST API as its users. */
object ChatFixtures {
    const val PASSWORD = "Secret2024"
    private val http = OkHttpClient()
    private fun setting(id: Int) = ApplicationProvider.getApplicationContext<Context>().getString(id)

    class Person(val id: String, val token: String)

    fun call(method: String, path: String, token: String? = null, body: JsonObject? = null): JsonElement {
        val request = Request.Builder().url(setting(R.string.api_base_url) + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            check(response.isSuccessful) { "$method $path: ${response.code} $text" }
            return Json.parseToJsonElement(text)
        }
    }

    fun JsonElement.str(key: String): String? = jsonObject[key]?.jsonPrimitive?.takeIf { it.isString }?.content

    fun login(callsign: String, password: String = PASSWORD): Person {
        val o = call("POST", "auth/login", body = buildJsonObject { put("callsign", callsign); put("password", password) })
        return Person(o.str("userId")!!, o.str("accessToken")!!)
    }

    /** Fills every profile field of [p]; the last name is the callsign with "ов". */
    fun profile(p: Person, callsign: String, rank: String = "Сержант", unit: String = "Штаб") =
        call("PUT", "users/me", p.token, buildJsonObject {
            put("rank", rank); put("lastName", "${callsign}ов"); put("firstName", "Иван"); put("patronymic", "Петрович")
            put("birthDate", "1990-05-17"); put("unit", unit); put("position", "Стрелок"); put("phone", "+79001234567")
        })

    /** The admin, with a complete profile so that the login opens the main screen. */
    fun admin(): Person = login(ADMIN_CALLSIGN, ADMIN_PASSWORD).also { profile(it, ADMIN_CALLSIGN) }

    fun user(admin: Person, callsign: String, rank: String = "Сержант", unit: String = "Штаб"): Person {
        call("POST", "admin/users", admin.token, buildJsonObject { put("callsign", callsign); put("password", PASSWORD) })
        return login(callsign).also { profile(it, callsign, rank, unit) }
    }

    /** A chat made by [owner] with [others]: direct for one, else a group named [name]. */
    fun chat(owner: Person, vararg others: Person, name: String? = null): String =
        call("POST", "chats", owner.token, buildJsonObject {
            putJsonArray("memberIds") { others.forEach { add(it.id) } }
            put("name", name); put("isGroup", others.size > 1)
        }).str("id")!!

    fun send(p: Person, chatId: String, content: String?, type: String = "text", fileUrl: String? = null): String =
        call("POST", "chats/$chatId/messages", p.token, buildJsonObject {
            put("content", content); put("messageType", type); put("fileUrl", fileUrl)
        }).str("id")!!

    /** The chat's messages, newest first, as [p] reads them. */
    fun messages(p: Person, chatId: String): List<JsonElement> =
        call("GET", "chats/$chatId/messages", p.token).jsonArray

    fun chats(p: Person): JsonArray = call("GET", "chats", p.token).jsonArray

    /** [p]'s own WebSocket; the frames it receives collect in [frames]. */
    class Socket(p: Person) : WebSocketListener() {
        val frames = CopyOnWriteArrayList<String>()
        private val ws: WebSocket = http.newWebSocket(
            Request.Builder().url(setting(R.string.ws_base_url) + "chat?token=${p.token}").build(), this
        )

        override fun onMessage(webSocket: WebSocket, text: String) {
            frames.add(text)
        }

        fun close() = ws.close(1000, null)
    }
}
