/*
 * Draws one row of the user directory. A circular avatar, or the callsign's first letters, carries
 * an optional online dot, with the callsign, the rank and name, and the unit and position beside
 * it. The whole row opens the user through onClick, while the chat icon runs onStartChat
 * separately. Empty name or unit parts are dropped, and a line with nothing left is not drawn. An
 * inset divider closes the row.
 */
package com.lorsaza.app.ui.users

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorsaza.app.data.remote.dto.UserResponse
import com.lorsaza.app.ui.theme.darkBackground
import com.lorsaza.app.ui.theme.dividerColor
import com.lorsaza.app.ui.theme.goldAccent
import com.lorsaza.app.ui.theme.oliveGreen
import com.lorsaza.app.ui.theme.onlineDot
import com.lorsaza.app.ui.theme.textHint
import com.lorsaza.app.ui.theme.textPrimary
import com.lorsaza.app.ui.theme.textSecondary

/**
 * Строка справочника: аватар с точкой «в сети», позывной, звание и ФИО, подразделение и
 * должность, кнопка «Написать».
 */
@Composable
fun UserItem(
    user: UserResponse,
    onClick: () -> Unit,
    onStartChat: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The row is clickable as a whole. The chat IconButton handles its own tap, so touching
        // the icon runs onStartChat and not onClick.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The outer 48 dp box is not clipped, so the online dot can sit on the avatar's corner
            // without being cut by the circle clip of the inner box.
            Box(modifier = Modifier.size(48.dp)) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .background(oliveGreen),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only null falls back to initials. Any non-null string, even an empty one,
                    // goes to Coil's AsyncImage over the olive background.
                    if (user.avatarUrl != null) {
                        AsyncImage(
                            model = user.avatarUrl,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // For example, callsign "alpha" shows "AL". A one-character callsign shows
                        // one letter, and an empty callsign shows nothing.
                        Text(
                            user.callsign.take(2).uppercase(),
                            color = textPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // The 2 dp border in the background colour draws a ring that separates the green
                // dot from the avatar under it.
                if (user.isOnline) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(12.dp)
                            .clip(CircleShape)
                            .background(onlineDot)
                            .border(2.dp, darkBackground, CircleShape),
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the avatar and the chat
            // button, which lets long lines ellipsize instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    user.callsign,
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Null and blank parts are removed before joining with spaces. For example, rank
                // "R", last name "L", first name "F" and a blank patronymic give "R L F".
                val rankAndName = listOfNotNull(user.rank, user.lastName, user.firstName, user.patronymic)
                    .filter { it.isNotBlank() }
                    .joinToString(" ")
                if (rankAndName.isNotEmpty()) {
                    Text(
                        rankAndName,
                        color = textSecondary,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Joined with " · ". Only the unit gives just the unit, and neither gives an empty
                // string, so the line is skipped.
                val unitAndPosition = listOfNotNull(user.unit, user.position)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                if (unitAndPosition.isNotEmpty()) {
                    Text(
                        unitAndPosition,
                        color = textHint,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            IconButton(onClick = onStartChat) {
                Icon(Icons.Default.Chat, contentDescription = "Написать", tint = goldAccent)
            }
        }
        // The 76 dp start inset equals 16 dp row padding plus the 48 dp avatar plus the 12 dp
        // spacer, so the divider starts under the text column.
        HorizontalDivider(modifier = Modifier.padding(start = 76.dp), color = dividerColor)
    }
}
