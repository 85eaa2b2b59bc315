/*
 * Holds an immutable snapshot of map screen data: users' locations, own coordinates, assigned
 * tasks, search input and results, route endpoints and route GeoJSON. It also holds separate
 * loading flags for each activity.
 */
package com.lorsaza.app.ui.map

import com.lorsaza.app.data.remote.dto.TaskResponse
import com.lorsaza.app.data.remote.dto.UserLocationResponse

data class MapState(
    val userLocations: List<UserLocationResponse> = emptyList(),
    val myLatitude: Double? = null,
    val myLongitude: Double? = null,
    val assignedTasks: List<TaskResponse> = emptyList(),
    val searchQuery: String = "",
    val searchResults: List<SearchResultItem> = emptyList(),
    val isSearching: Boolean = false,
    val routeStart: MapLatLon? = null,
    val routeEnd: MapLatLon? = null,
    val isBuildingRoute: Boolean = false,
    val routeGeoJson: String? = null,
    val isLoadingRoute: Boolean = false,
    val isLoading: Boolean = false,
)
