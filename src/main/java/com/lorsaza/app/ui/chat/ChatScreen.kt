/*
 * Runs one conversation: it renders ChatViewModel's state as a message list and forwards every
 * action back to the view model. Attachments travel two ways. Camera photos and videos go through
 * a permission check, a file from MediaUtils and an activity-result launcher. Voice notes use a
 * MediaRecorder held in screen state and are sent when recording stops, and both paths end in
 * onSendMedia or onSendVoice with a URI string. Each message renders through MessageBubble, which
 * picks its body by messageType and may quote a replied-to message; messagePreview and
 * formatMessageTime are also used by the chat list.
 */
package com.lorsaza.app.ui.chat

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.lorsaza.app.data.remote.dto.MessageResponse
import com.lorsaza.app.ui.chat.stickers.MilitaryStickers
import com.lorsaza.app.ui.theme.darkBackground
import com.lorsaza.app.ui.theme.darkSurface
import com.lorsaza.app.ui.theme.darkSurfaceVariant
import com.lorsaza.app.ui.theme.dividerColor
import com.lorsaza.app.ui.theme.goldAccent
import com.lorsaza.app.ui.theme.oliveGreen
import com.lorsaza.app.ui.theme.onlineDot
import com.lorsaza.app.ui.theme.redAlert
import com.lorsaza.app.ui.theme.textHint
import com.lorsaza.app.ui.theme.textPrimary
import com.lorsaza.app.ui.theme.textSecondary
import com.lorsaza.app.util.MediaUtils
import java.io.File
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/** Типы сообщений с вложениями; те же строки уходят в onSendMedia и читаются из messageType. */
internal const val TYPE_IMAGE = "image"
internal const val TYPE_VIDEO = "video"
/**
 * Video and video note are both recorded with CaptureVideo; only this type string and the file
 * factory tell them apart.
 */
internal const val TYPE_VIDEO_NOTE = "video_note"
/**
 * Voice messages are sent through onSendVoice rather than onSendMedia, so this string is only
 * compared when reading messageType.
 */
internal const val TYPE_VOICE = "voice"
/**
 * A sticker is sent with its id as the payload string, not a file URI.
 */
internal const val TYPE_STICKER = "sticker"

/**
 * Экран переписки (маршрут chat/{chatId}; chatId приходит в ChatViewModel через SavedStateHandle).
 *
 * @param onBack возврат к предыдущему экрану.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    onBack: () -> Unit,
    viewModel: ChatViewModel = hiltViewModel()
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // MediaUtils is rebuilt only when the Context changes, and it gets the application context
    // rather than the activity.
    val mediaUtils = remember(context) { MediaUtils(context.applicationContext) }
    // The list state lives here so the message-count effect below can scroll it.
    val listState = rememberLazyListState()

    // The sticker panel flag is plain remember, so the panel closes after activity recreation.
    var showStickers by remember { mutableStateOf(false) }
    // URI файла, который камера сейчас заполняет; переживает пересоздание активности.
    var pendingUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // recorder and voiceFile are set and cleared together. A non-null recorder is what the mic
    // button, its icon and the Запись… label test to mean a recording is running.
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var voiceFile by remember { mutableStateOf<File?>(null) }

    // MediaRecorder needs this order: source, format, encoder, output file, prepare, then start; a
    // setter called out of order throws IllegalStateException. Any failure, such as a missing
    // microphone, releases the recorder and leaves state unchanged, so the mic icon stays.
    fun startRecording() {
        // Each recording gets a fresh cache file named from the current milliseconds, e.g.
        // voice_12345.m4a.
        val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        // The no-argument constructor works on every API level (deprecated from API 31 only).
        @Suppress("DEPRECATION")
        val mediaRecorder = MediaRecorder()
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
            // State is set only after start succeeds, so a failed start never shows the stop icon.
            recorder = mediaRecorder
            voiceFile = file
        } catch (e: Exception) {
            mediaRecorder.release()
        }
    }

    fun stopRecording() {
        // With no recording running this returns at once, so a second call does nothing.
        val mediaRecorder = recorder ?: return
        val file = voiceFile
        // Clearing state before stop() puts the mic icon back even when stop throws.
        recorder = null
        voiceFile = null
        // stop() throws when nothing was recorded yet; such a file is not sent.
        val recorded = try {
            mediaRecorder.stop()
            true
        } catch (e: RuntimeException) {
            false
        } finally {
            // finally releases the recorder on both outcomes.
            mediaRecorder.release()
        }
        if (recorded && file != null) {
            viewModel.onSendVoice(Uri.fromFile(file).toString())
        }
    }

    // The three camera launchers share pendingUri and clear it before checking success, so a
    // cancelled capture leaves no URI for the next one; only a successful capture is sent.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = pendingUri
        pendingUri = null
        if (success && uri != null) viewModel.onSendMedia(uri.toString(), TYPE_IMAGE)
    }
    val captureVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { success ->
        val uri = pendingUri
        pendingUri = null
        if (success && uri != null) viewModel.onSendMedia(uri.toString(), TYPE_VIDEO)
    }
    // A separate launcher for video notes lets its callback send TYPE_VIDEO_NOTE, even though its
    // contract matches captureVideo's.
    val captureVideoNote = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { success ->
        val uri = pendingUri
        pendingUri = null
        if (success && uri != null) viewModel.onSendMedia(uri.toString(), TYPE_VIDEO_NOTE)
    }
    // A grant starts recording at once; a denial does nothing, and the next tap requests the
    // permission again.
    val audioPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording()
    }
    // With CAMERA in the manifest, the camera apps refuse an app that has not been granted it.
    var pendingCapture by remember { mutableStateOf<(() -> Unit)?>(null) }
    // The deferred capture runs only on a grant, and it is cleared either way so a later result
    // cannot launch an old request.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) pendingCapture?.invoke()
        pendingCapture = null
    }
    // createFile runs inside start, so no file is made until the launch happens; when the
    // permission is denied, none is created.
    fun capture(createFile: () -> Pair<File, Uri>, launcher: ActivityResultLauncher<Uri>) {
        val start = {
            val (_, uri) = createFile()
            pendingUri = uri
            launcher.launch(uri)
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            start()
        } else {
            // The start lambda waits in pendingCapture until cameraPermission's result arrives.
            pendingCapture = start
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    // Leaving the screen mid-recording frees the microphone without sending.
    DisposableEffect(Unit) {
        // Keyed on Unit, the effect is set up once and disposes only when the screen leaves
        // composition, not on recomposition.
        onDispose {
            recorder?.release()
            recorder = null
        }
    }

    // Keyed on the message count, each added message jumps to the last item without animation; a
    // change that keeps the count does not scroll.
    LaunchedEffect(state.messages.size) {
        if (state.messages.isNotEmpty()) listState.scrollToItem(state.messages.lastIndex)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Чат", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        // Presence shows only in direct chats: online wins over lastSeen, and with
                        // neither the second line is omitted. lastSeen is formatted with its date,
                        // as dd.MM.yyyy HH:mm.
                        if (!state.isGroup) {
                            val presence = when {
                                state.isOnline -> "в сети"
                                state.lastSeen != null ->
                                    "был(а) в сети ${formatMessageTime(state.lastSeen, withDate = true)}"
                                else -> null
                            }
                            if (presence != null) {
                                Text(
                                    presence,
                                    color = if (state.isOnline) onlineDot else textSecondary,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = textPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = darkSurface)
            )
        },
        containerColor = darkBackground
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // The error banner shows whenever error is set, above the list when messages exist.
            state.error?.let { error ->
                Text(
                    error,
                    color = redAlert,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(darkSurface)
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }

            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // Order matters here. A reload with messages already loaded shows the list, not
                // the spinner. With an error but no messages no branch matches, so the area stays
                // blank under the banner.
                when {
                    state.isLoading && state.messages.isEmpty() ->
                        CircularProgressIndicator(Modifier.align(Alignment.Center), color = goldAccent)

                    state.messages.isEmpty() && state.error == null ->
                        Text("Нет сообщений", color = textHint, modifier = Modifier.align(Alignment.Center))

                    // repliedTo is looked up among the loaded messages by id, so a reply to a
                    // message not in the list shows no quote, and with a duplicate the first copy
                    // is quoted. isOwn compares senderId with the view model's currentUserId.
                    state.messages.isNotEmpty() -> LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(vertical = 8.dp)
                    ) {
                        // No item keys: a message can arrive twice (history and socket) or with an
                        // empty id, and repeated keys would crash the list.
                        items(state.messages) { message ->
                            MessageBubble(
                                message = message,
                                isOwn = message.senderId == viewModel.currentUserId,
                                repliedTo = message.replyTo?.let { id -> state.messages.find { it.id == id } },
                                onReply = { viewModel.onReplyTo(message) }
                            )
                        }
                    }
                }
            }

            // Choosing a sticker sends its id as a sticker message and closes the panel; the panel
            // sits between the list and the input rows.
            if (showStickers) {
                StickerPanel(onStickerClick = { sticker ->
                    viewModel.onSendMedia(sticker.id, TYPE_STICKER)
                    showStickers = false
                })
            }

            // The reply bar shows while state.replyToMessage is set, which a long press on a
            // bubble requests through onReplyTo; the close button calls onCancelReply.
            state.replyToMessage?.let { reply ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(darkSurface)
                        .padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.AutoMirrored.Filled.Reply, null, tint = goldAccent, modifier = Modifier.size(20.dp))
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 8.dp)
                    ) {
                        ReplyQuote(reply)
                    }
                    IconButton(onClick = viewModel::onCancelReply) {
                        Icon(Icons.Default.Close, "Отменить ответ", tint = textSecondary)
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(darkSurface)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Photo, video and video note differ only in the file factory and launcher passed
                // to capture.
                IconButton(onClick = { capture(mediaUtils::createImageFile, takePicture) }) {
                    Icon(Icons.Default.PhotoCamera, "Фото", tint = textSecondary)
                }
                IconButton(onClick = { capture(mediaUtils::createVideoFile, captureVideo) }) {
                    Icon(Icons.Default.Videocam, "Видео", tint = textSecondary)
                }
                IconButton(onClick = { capture(mediaUtils::createVideoNoteFile, captureVideoNote) }) {
                    Icon(Icons.Default.RadioButtonChecked, "Видеосообщение", tint = textSecondary)
                }
                // The same button opens and closes the panel; the gold tint shows it is open.
                IconButton(onClick = { showStickers = !showStickers }) {
                    Icon(
                        Icons.Default.EmojiEmotions,
                        "Стикеры",
                        tint = if (showStickers) goldAccent else textSecondary
                    )
                }
                // One button starts and stops the recording; the stop sends the voice message.
                IconButton(onClick = {
                    when {
                        // There are three cases. A running recording is stopped and sent. If the
                        // permission is already granted, recording starts at once. Otherwise the
                        // permission is requested, and the grant callback starts recording.
                        recorder != null -> stopRecording()
                        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED -> startRecording()
                        else -> audioPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }) {
                    Icon(
                        if (recorder != null) Icons.Default.Stop else Icons.Default.Mic,
                        "Голосовое сообщение",
                        tint = if (recorder != null) redAlert else textSecondary
                    )
                }
                if (recorder != null) {
                    Text("Запись…", color = redAlert, fontSize = 13.sp)
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(darkSurface)
                    .padding(start = 8.dp, end = 4.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The field grows up to four lines, then scrolls inside.
                OutlinedTextField(
                    value = state.inputText,
                    onValueChange = viewModel::onInputChanged,
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Сообщение", color = textHint) },
                    maxLines = 4,
                    shape = RoundedCornerShape(20.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        cursorColor = goldAccent,
                        focusedBorderColor = goldAccent,
                        unfocusedBorderColor = dividerColor
                    )
                )
                // Blank input such as spaces only, or a send still in progress, disables the
                // button; e.g. two spaces give canSend false.
                val canSend = state.inputText.isNotBlank() && !state.isSending
                IconButton(onClick = viewModel::onSendMessage, enabled = canSend) {
                    Icon(
                        Icons.AutoMirrored.Filled.Send,
                        "Отправить",
                        tint = if (canSend) goldAccent else textHint
                    )
                }
            }
        }
    }
}

/**
 * Пузырь сообщения: свои справа, чужие слева с позывным отправителя. Долгое нажатие — ответить.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubble(
    message: MessageResponse,
    isOwn: Boolean,
    repliedTo: MessageResponse?,
    onReply: () -> Unit
) {
    // A sticker bubble is transparent so the large emoji stands alone; own messages are olive and
    // others dark.
    val background = when {
        message.messageType == TYPE_STICKER -> Color.Transparent
        isOwn -> oliveGreen
        else -> darkSurfaceVariant
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start
    ) {
        // Width is capped at 280 dp. The click modifier sits after clip so the ripple follows the
        // rounded corners, and onClick is empty so only a long press acts.
        Column(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(background)
                .combinedClickable(
                    onLongClickLabel = "Ответить",
                    onLongClick = onReply,
                    onClick = {}
                )
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            val sender = message.senderCallsign
            // The sender's callsign shows only on others' messages, and only when it is present.
            if (!isOwn && sender != null) {
                Text(sender, color = goldAccent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            if (repliedTo != null) {
                Box(Modifier.padding(vertical = 2.dp)) {
                    ReplyQuote(repliedTo)
                }
            }
            MessageContent(message)
            // The time sits at the bubble's right edge under the content, in HH:mm.
            Text(
                formatMessageTime(message.createdAt),
                color = textSecondary,
                fontSize = 10.sp,
                modifier = Modifier.align(Alignment.End)
            )
        }
    }
}

/** Содержимое сообщения по его messageType. */
@Composable
private fun MessageContent(message: MessageResponse) {
    // Any messageType other than the five constants falls to the last branch, which shows content,
    // or an empty line when content is null.
    when (message.messageType) {
        // Images are loaded by Coil from fileUrl, cropped to 220 dp wide and kept between 80 and
        // 280 dp tall.
        TYPE_IMAGE -> AsyncImage(
            model = message.fileUrl,
            contentDescription = "Изображение",
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .width(220.dp)
                .heightIn(min = 80.dp, max = 280.dp)
                .clip(RoundedCornerShape(8.dp))
        )

        // Video, video note and voice show only an icon, the type label and the file name, not a
        // player; voice uses the mic icon and the other two a play icon.
        TYPE_VIDEO, TYPE_VIDEO_NOTE, TYPE_VOICE -> Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (message.messageType == TYPE_VOICE) Icons.Default.Mic else Icons.Default.PlayCircle,
                null,
                tint = goldAccent,
                modifier = Modifier.size(28.dp)
            )
            Column(Modifier.padding(start = 6.dp)) {
                Text(messagePreview(message), color = textPrimary, fontSize = 15.sp)
                // The file name is the text after the last slash, e.g. .../files/a1.mp4 gives
                // a1.mp4; a URL with no slash is shown whole.
                message.fileUrl?.let { url ->
                    Text(
                        url.substringAfterLast('/'),
                        color = textSecondary,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        TYPE_STICKER -> {
            // The sticker id may be in fileUrl or content; fileUrl wins when both are set, and an
            // id with no match shows the word Стикер.
            val sticker = MilitaryStickers.getSticker(message.fileUrl ?: message.content ?: "")
            if (sticker != null) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(sticker.emoji, fontSize = 48.sp)
                    Text(sticker.name, color = textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
                }
            } else {
                Text("Стикер", color = textPrimary, fontSize = 15.sp)
            }
        }

        else -> Text(message.content ?: "", color = textPrimary, fontSize = 15.sp)
    }
}

/** Цитата: позывной автора и краткое содержание сообщения, с золотой чертой слева. */
@Composable
private fun ReplyQuote(message: MessageResponse) {
    // IntrinsicSize.Min makes the row as tall as its text column, so the fillMaxHeight bar matches
    // that height.
    Row(Modifier.height(IntrinsicSize.Min)) {
        Box(
            Modifier
                .width(2.dp)
                .fillMaxHeight()
                .background(goldAccent)
        )
        Column(Modifier.padding(start = 6.dp)) {
            message.senderCallsign?.let {
                Text(it, color = goldAccent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(
                messagePreview(message),
                color = textSecondary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/** Панель стикеров: вкладки наборов MilitaryStickers.packs и сетка стикеров выбранного набора. */
@Composable
private fun StickerPanel(onStickerClick: (MilitaryStickers.Sticker) -> Unit) {
    // The panel leaves composition when hidden, so each opening starts on the first pack; packs
    // must not be empty, as index 0 is read below.
    var selectedPack by remember { mutableIntStateOf(0) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(darkSurface)
    ) {
        TabRow(
            selectedTabIndex = selectedPack,
            containerColor = darkSurface,
            contentColor = goldAccent
        ) {
            MilitaryStickers.packs.forEachIndexed { index, pack ->
                Tab(
                    selected = selectedPack == index,
                    onClick = { selectedPack = index },
                    text = { Text(pack.name, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                )
            }
        }
        // The grid has four fixed columns and a height of 220 dp; longer packs scroll inside it.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp),
            contentPadding = PaddingValues(4.dp)
        ) {
            items(MilitaryStickers.packs[selectedPack].stickers) { sticker ->
                Column(
                    modifier = Modifier
                        .padding(2.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onStickerClick(sticker) }
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(sticker.emoji, fontSize = 28.sp)
                    Spacer(Modifier.height(2.dp))
                    Text(
                        sticker.name,
                        color = textSecondary,
                        fontSize = 10.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

/** Краткое содержание сообщения для цитаты и списка чатов. */
internal fun messagePreview(message: MessageResponse): String = when (message.messageType) {
    TYPE_IMAGE -> "Фото"
    TYPE_VIDEO -> "Видео"
    TYPE_VIDEO_NOTE -> "Видеосообщение"
    TYPE_VOICE -> "Голосовое сообщение"
    // A known sticker previews as its emoji, a space and its name; an id with no match previews as
    // Стикер.
    TYPE_STICKER -> MilitaryStickers.getSticker(message.fileUrl ?: message.content ?: "")
        ?.let { "${it.emoji} ${it.name}" } ?: "Стикер"
    else -> message.content ?: ""
}

/**
 * Время из ISO-8601 строки сервера в местном часовом поясе ("HH:mm", с датой — "dd.MM.yyyy HH:mm").
 * Строка без смещения считается местным временем; нераспознанная возвращается как есть.
 */
internal fun formatMessageTime(value: String?, withDate: Boolean = false): String {
    // Null or blank input gives an empty string, so callers can pass a missing time.
    if (value.isNullOrBlank()) return ""
    // withDate picks the longer pattern, which the presence line uses for last seen.
    val formatter = DateTimeFormatter.ofPattern(if (withDate) "dd.MM.yyyy HH:mm" else "HH:mm")
    return try {
        val local = try {
            // A value with an offset or Z is shifted to the device zone, e.g. 09:15Z on a device
            // at UTC+3 shows 12:15.
            OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
        } catch (e: DateTimeParseException) {
            // Without an offset, the value is read as local time and only reformatted.
            LocalDateTime.parse(value)
        }
        local.format(formatter)
    } catch (e: DateTimeParseException) {
        // The inner catch handles only the offset failure; if the local parse fails too, this
        // catch returns the raw string.
        value
    }
}
