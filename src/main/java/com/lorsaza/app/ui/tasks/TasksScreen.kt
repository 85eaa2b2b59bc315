/*
 * Shows tasks in two tabs, "Мне" for tasks assigned to the user and "Мои" for tasks the user
 * created, from the state that TasksViewModel publishes. Tab index 0 picks assignedTasks and any
 * other index picks createdTasks. The screen then shows a spinner, an error with retry, an empty
 * note or a lazy list of TaskCard. Each card shows the status badge, the people, the deadline and
 * the map markers. Only on the assigned tab does a card offer a button that moves the task one
 * status forward, and that button sends the task id and the new status string to updateTaskStatus.
 */
package com.lorsaza.app.ui.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorsaza.app.data.remote.dto.TaskMarkerDto
import com.lorsaza.app.data.remote.dto.TaskResponse
import com.lorsaza.app.data.remote.dto.UserResponse
import com.lorsaza.app.ui.ErrorRetry
import com.lorsaza.app.ui.theme.amberWarn
import com.lorsaza.app.ui.theme.cardDark
import com.lorsaza.app.ui.theme.darkBackground
import com.lorsaza.app.ui.theme.darkSurface
import com.lorsaza.app.ui.theme.goldAccent
import com.lorsaza.app.ui.theme.onlineDot
import com.lorsaza.app.ui.theme.textHint
import com.lorsaza.app.ui.theme.textPrimary
import com.lorsaza.app.ui.theme.textSecondary
import java.util.Locale

/** Task statuses as the server stores them: pending -> in_progress -> done. */
private const val STATUS_PENDING = "pending"
private const val STATUS_IN_PROGRESS = "in_progress"
/**
 * These strings are compared exactly with TaskResponse.status. Done is the last step, so TaskCard
 * offers no button for it, and any other value is shown raw in the badge with no action.
 */
private const val STATUS_DONE = "done"

/**
 * Задачи: вкладка «Мне» (назначенные мне) и «Мои» (поставленные мной).
 * Исполнитель меняет статус на вкладке «Мне».
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TasksScreen(
    onCreateTaskClick: () -> Unit,
    viewModel: TasksViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED. Every field used below (selectedTab,
    // the two lists, isLoading, error) comes from this one snapshot.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // The view model outlives this screen (it belongs to the main screen's back-stack entry), so
    // the list is reloaded each time the screen is shown, e.g. after a task was created.
    LaunchedEffect(Unit) { viewModel.loadTasks() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Задачи", color = textPrimary) },
                actions = {
                    IconButton(onClick = { viewModel.loadTasks() }) {
                        // Manual refresh runs the same loadTasks call as the effect above, so both
                        // go through one loading path.
                        Icon(Icons.Default.Refresh, contentDescription = "Обновить", tint = textPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = darkSurface),
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = onCreateTaskClick,
                containerColor = goldAccent,
                contentColor = darkBackground,
            ) {
                Icon(Icons.Default.Add, contentDescription = "Новая задача")
            }
        },
        containerColor = darkBackground,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // The highlighted tab follows the view model's selectedTab, not local state, so a
            // selection survives while the view model lives.
            TabRow(
                selectedTabIndex = state.selectedTab,
                containerColor = darkSurface,
                contentColor = goldAccent,
            ) {
                // The order of this list defines the indices: 0 is "Мне" and 1 is "Мои". The
                // isAssignedTab check below relies on index 0 meaning assigned tasks.
                listOf("Мне", "Мои").forEachIndexed { index, title ->
                    Tab(
                        selected = state.selectedTab == index,
                        onClick = { viewModel.onTabSelected(index) },
                        text = { Text(title) },
                        selectedContentColor = goldAccent,
                        unselectedContentColor = textSecondary,
                    )
                }
            }

            val isAssignedTab = state.selectedTab == 0
            // Loading and error state are shared by both tabs, but emptiness is judged only on the
            // list of the visible tab.
            val tasks = if (isAssignedTab) state.assignedTasks else state.createdTasks

            // weight(1f) makes this box take the height left under the tab row, so centred states
            // sit in the middle of the free area.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                // The branch order means the spinner and the error only replace an empty list. For
                // example, with isLoading true and three tasks already loaded, the else branch
                // runs and the old list stays visible during the reload.
                when {
                    state.isLoading && tasks.isEmpty() -> CircularProgressIndicator(color = goldAccent)

                    // orEmpty only turns the nullable type into String, because this branch is
                    // reached only when error is non-null.
                    state.error != null && tasks.isEmpty() ->
                        ErrorRetry(state.error.orEmpty()) { viewModel.loadTasks() }

                    // Reached when the list is empty and the screen is neither loading nor failed.
                    tasks.isEmpty() -> Text("Задач нет", color = textHint)

                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 88.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Rows are keyed by task id, so ids must be unique within one list,
                        // because LazyColumn throws on duplicate keys. The status callback
                        // captures this row's task.id, and the button passes in only the target
                        // status.
                        items(tasks, key = { it.id }) { task ->
                            TaskCard(
                                task = task,
                                canChangeStatus = isAssignedTab,
                                onStatusChange = { viewModel.updateTaskStatus(task.id, it) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One task as a card. canChangeStatus decides whether the advance button can appear, and
 * onStatusChange receives the target status string, not a label.
 */
@Composable
private fun TaskCard(
    task: TaskResponse,
    canChangeStatus: Boolean,
    onStatusChange: (String) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cardDark),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets a long title wrap inside the space left after the badge, so the
                // badge stays at the right edge.
                Text(
                    task.title,
                    modifier = Modifier.weight(1f),
                    color = textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.width(8.dp))
                TaskStatusBadge(task.status)
            }
            // Null, empty and whitespace-only descriptions are all skipped together with their
            // spacer.
            if (!task.description.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(task.description, color = textSecondary, fontSize = 14.sp)
            }
            Spacer(Modifier.height(8.dp))
            // userLabel prints "—" when the user object is null. A user with both rank and
            // callsign null gives an empty string after the prefix.
            Text("От: ${userLabel(task.assignedBy)}", color = textHint, fontSize = 12.sp)
            Text("Кому: ${userLabel(task.assignedTo)}", color = textHint, fontSize = 12.sp)
            if (!task.deadline.isNullOrBlank()) {
                // take(10) keeps the first ten characters. For an ISO-8601 date-time string that
                // is the yyyy-MM-dd part, and a shorter string is shown whole.
                Text("Срок: ${task.deadline.take(10)}", color = textHint, fontSize = 12.sp)
            }
            // One row per marker, each preceded by a 4 dp spacer. An empty markers list adds
            // nothing.
            task.markers.forEach { marker ->
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.LocationOn,
                        contentDescription = null,
                        tint = goldAccent,
                        modifier = Modifier.size(14.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(markerLabel(marker), color = textSecondary, fontSize = 12.sp)
                }
            }
            if (canChangeStatus) {
                // Maps the current status to a pair of (target status, button label): pending
                // gives in_progress with "Начать", and in_progress gives done with "Выполнено".
                // For done or an unknown status, next is null and no button is drawn.
                val next = when (task.status) {
                    STATUS_PENDING -> STATUS_IN_PROGRESS to "Начать"
                    STATUS_IN_PROGRESS -> STATUS_DONE to "Выполнено"
                    else -> null
                }
                if (next != null) {
                    Spacer(Modifier.height(12.dp))
                    // The click sends next.first, the server status string, and the caller pairs
                    // it with the task id.
                    Button(
                        onClick = { onStatusChange(next.first) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = goldAccent,
                            contentColor = darkBackground,
                        ),
                    ) { Text(next.second, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
    }
}

@Composable
private fun TaskStatusBadge(status: String) {
    // Known statuses get a Russian label and a colour. Any other string is shown as it is, in
    // textSecondary, so a new server status still renders.
    val (label, color) = when (status) {
        STATUS_PENDING -> "Новая" to amberWarn
        STATUS_IN_PROGRESS -> "В работе" to goldAccent
        STATUS_DONE -> "Выполнена" to onlineDot
        else -> status to textSecondary
    }
    // The chip background uses the text colour at 15 % alpha. Clip comes before background so the
    // tint follows the rounded shape.
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** "звание позывной", or a dash when the user is unknown. */
private fun userLabel(user: UserResponse?): String =
    if (user == null) "—" else listOfNotNull(user.rank, user.callsign).joinToString(" ")

/** WGS-84 point when known, otherwise the SK-42 pair, with the comment after a dash. */
private fun markerLabel(marker: TaskMarkerDto): String {
    // Latitude and longitude win only when both are non-null. A half-filled pair falls through to
    // the SK-42 pair, and then to "—". Locale.US keeps a dot as the decimal separator whatever the
    // device locale.
    val point = when {
        marker.latitude != null && marker.longitude != null ->
            String.format(Locale.US, "%.5f, %.5f", marker.latitude, marker.longitude)
        // %.0f rounds SK-42 values to whole numbers, so an x of 6065432.7 is printed as 6065433.
        // By the same rule, %.5f above turns a latitude of 12.345678 into 12.34568.
        marker.sk42X != null && marker.sk42Y != null ->
            String.format(Locale.US, "СК-42: %.0f, %.0f", marker.sk42X, marker.sk42Y)
        else -> "—"
    }
    // A comment is appended after " — " only when it has visible text. For example, point
    // "1.00000, 2.00000" with comment "КП" gives "1.00000, 2.00000 — КП".
    return if (marker.comment.isNullOrBlank()) point else "$point — ${marker.comment}"
}
