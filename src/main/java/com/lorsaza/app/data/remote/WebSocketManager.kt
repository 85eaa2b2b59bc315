/*
 * Keeps one authenticated chat WebSocket open in the background and exposes decoded messages and a
 * connected flag as flows. connect() starts a loop on the IO dispatcher that opens a socket with
 * the access token as a query parameter, stores the live session and emits each parsed text frame.
 * sendMessage and its typing and read helpers write through whatever session is stored, so they do
 * nothing while disconnected. disconnect() cancels the loop and clears the shared session and
 * flag.
 */
package com.lorsaza.app.data.remote

import android.content.Context
import android.util.Log
import com.lorsaza.app.R
import com.lorsaza.app.data.local.TokenManager
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readReason
import io.ktor.websocket.readText
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

@Singleton
class WebSocketManager @Inject constructor(
    private val tokenManager: TokenManager,
    @ApplicationContext private val context: Context
) {
    private val client = HttpClient(OkHttp) {
        install(WebSockets) {
            // The ping interval is in milliseconds, so idle connections get a ping every 20
            // seconds.
            pingInterval = 20_000
        }
    }
    /**
     * Written only by the connection loop and disconnect(), and read by sendMessage from other
     * coroutines; null means no open socket.
     */
    private var session: DefaultClientWebSocketSession? = null
    private var connectionJob: Job? = null

    private val json = Json {
        // Unknown server fields are skipped instead of failing the decode, and outgoing messages
        // include properties left at their defaults.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * With no replay, messages emitted while nobody collects are lost; emit suspends only once 64
     * are buffered for a slow collector.
     */
    private val _incomingMessages = MutableSharedFlow<WsMessage>(extraBufferCapacity = 64)
    val incomingMessages: SharedFlow<WsMessage> = _incomingMessages.asSharedFlow()

    private val _connectionState = MutableStateFlow(false)
    val connectionState: StateFlow<Boolean> = _connectionState.asStateFlow()

    suspend fun connect() {
        // The loop below holds the session and runs until disconnect(), connected or not (while
        // connecting, or waiting to retry), so a running loop means there is nothing to start.
        if (connectionJob?.isActive == true) {
            Log.d("WS", "connect() called but a connection is already running")
            return
        }
        val token = tokenManager.getAccessToken()
        if (token == null) {
            Log.w("WS", "connect() aborted: no access token")
            return
        }
        // Dropping a trailing slash keeps the path from becoming "//chat".
        val url = "${context.getString(R.string.ws_base_url).removeSuffix("/")}/chat"
        Log.d("WS", "Connecting to $url")

        connectionJob = CoroutineScope(Dispatchers.IO).launch {
            // Keeps reconnecting until the job is cancelled
            while (isActive) {
                try {
                    // The token is read again for each attempt, so a reconnect uses the current one.
                    client.webSocket(urlString = "$url?token=${tokenManager.getAccessToken() ?: token}") {
                        session = this
                        _connectionState.value = true
                        Log.d("WS", "WebSocket connected")

                        try {
                            // The loop ends when the server closes the socket, so the outer while
                            // reconnects at once; only exceptions wait five seconds.
                            for (frame in incoming) {
                                if (frame is Frame.Text) {
                                    val text = frame.readText()
                                    // A malformed frame is logged and skipped so it does not drop
                                    // the connection.
                                    try {
                                        val msg = json.decodeFromString(WsMessage.serializer(), text)
                                        _incomingMessages.emit(msg)
                                    } catch (e: Exception) {
                                        Log.w("WS", "Failed to parse frame: ${e.message}")
                                    }
                                } else if (frame is Frame.Close) {
                                    Log.d("WS", "WebSocket close frame: ${frame.readReason()}")
                                }
                            }
                        } finally {
                            // This finally block runs on a normal close, an error or a
                            // cancellation, so the session and flag never outlive the socket.
                            session = null
                            _connectionState.value = false
                            Log.d("WS", "WebSocket disconnected (incoming loop ended)")
                        }
                    }
                } catch (e: Exception) {
                    // Cancellation from disconnect() is caught here too; delay then throws because
                    // the job is cancelled, which ends the loop.
                    _connectionState.value = false
                    session = null
                    Log.e("WS", "WebSocket error: ${e::class.java.simpleName}: ${e.message}")
                    delay(5_000)
                }
            }
        }
    }

    suspend fun sendMessage(message: WsMessage) {
        try {
            val text = json.encodeToString(WsMessage.serializer(), message)
            session?.send(Frame.Text(text))
        } catch (e: Exception) {
            // Send errors are ignored
        }
    }

    suspend fun sendTyping(chatId: String) {
        sendMessage(WsMessage(type = "typing", chatId = chatId))
    }

    /**
     * Reports that a given message in a chat has been read, as a "read" message through the same
     * session.
     */
    suspend fun sendRead(chatId: String, messageId: String) {
        sendMessage(WsMessage(type = "read", chatId = chatId, messageId = messageId))
    }

    fun disconnect() {
        // Cancellation is asynchronous, so the loop's cleanup may still run after this returns.
        connectionJob?.cancel()
        connectionJob = null
        session = null
        _connectionState.value = false
    }
}
