/*
 * Draws the user filter panel: a chip row for each rank and each unit in MilitaryData, a reset
 * button, and a closing divider. Every chip works out whether it is selected by reading
 * state.value, so the panel recomposes when the state changes. Chip taps and the reset button only
 * call the view model, and the panel shows new selections once they come back through state.
 */
package com.lorsaza.app.ui.users

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorsaza.app.ui.theme.dividerColor
import com.lorsaza.app.ui.theme.textSecondary
import com.lorsaza.app.util.MilitaryData

/**
 * Because this is an extension on AnimatedVisibilityScope, it can only be called inside an
 * AnimatedVisibility content block.
 */
@Composable
internal fun AnimatedVisibilityScope.UsersFiltersContent(
    state: State<UsersState>,
    viewModel: UsersViewModel,
) {
    Column(
        modifier =
            Modifier
                .padding(horizontal = 16.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Звание:",
            color = textSecondary,
            fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(MilitaryData.ranks) { rank ->
                val isSelected = state.value.selectedRank == rank
                // Tapping toggles the rank filter. Tapping the rank that is already selected sends
                // null and clears the filter. Tapping any other rank sends that rank and selects
                // it instead.
                FilterChip(
                    selected = isSelected,
                    onClick = {
                        viewModel.onRankFilter(if (isSelected) null else rank)
                    },
                    label = { Text(rank, fontSize = 12.sp) },
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Подразделение:",
            color = textSecondary,
            fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(MilitaryData.units) { unit ->
                val isSelected = state.value.selectedUnit == unit
                // Works the same way as the rank chips, but for the unit filter.
                FilterChip(
                    selected = isSelected,
                    onClick = {
                        viewModel.onUnitFilter(if (isSelected) null else unit)
                    },
                    label = { Text(unit, fontSize = 12.sp) },
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // Position has no chips in this panel, but it still counts here. A position filter that is
        // set on its own keeps the reset button visible.
        if (state.value.selectedRank != null ||
            state.value.selectedUnit != null ||
            state.value.selectedPosition != null
        ) {
            // The button stays visible until state reports that the rank, unit and position
            // filters are all null.
            TextButton(onClick = { viewModel.clearFilters() }) {
                Text("Сбросить фильтры", fontSize = 12.sp)
            }
        }
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 8.dp),
            color = dividerColor,
        )
    }
}
