package com.lorsaza.app.ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorsaza.app.data.remote.ApiService
import com.lorsaza.app.data.remote.dto.LocationUpdate
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Search and route URLs come from the app's settings; the screen reads them and passes them in.
 * A failed call leaves the previous data in place.
 */
class MapViewModel @Inject constructor(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(MapState())
    val state: StateFlow<MapState> = _state.asStateFlow()

    private var searchJob: Job? = null
    private var routeJob: Job? = null

    init { load() }

    /** Colleagues' positions and the tasks assigned to the user (with their markers). */
    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            val locations = call { api.getAllLocations() }
            val tasks = call { api.getAssignedTasks() }
            _state.update {
                it.copy(
                    isLoading = false,
                    userLocations = locations ?: it.userLocations,
                    assignedTasks = tasks ?: it.assignedTasks,
                )
            }
        }
    }

    /** The device's position: kept in state and sent to the server. */
    fun onMyLocation(lat: Double, lon: Double) {
        _state.update { it.copy(myLatitude = lat, myLongitude = lon) }
        viewModelScope.launch { call { api.updateLocation(LocationUpdate(lat, lon)) } }
    }

    fun onSearchQueryChange(query: String) {
        _state.update { it.copy(searchQuery = query) }
    }

    /** A blank query clears the results; a newer search cancels the one in flight. */
    fun search(searchUrl: String) {
        val query = _state.value.searchQuery.trim()
        searchJob?.cancel()
        if (query.isEmpty()) {
            _state.update { it.copy(searchResults = emptyList(), isSearching = false) }
            return
        }
        searchJob = viewModelScope.launch {
            _state.update { it.copy(isSearching = true) }
            val results = call { api.searchPlaces(searchUrl, query) }
            _state.update { it.copy(isSearching = false, searchResults = results ?: emptyList()) }
        }
    }

    /** Route mode: while on, a long press on the map picks the route's ends. */
    fun toggleRouteBuilding() {
        _state.update { it.copy(isBuildingRoute = !it.isBuildingRoute) }
    }

    /** In route mode the first long press sets the start, later ones the end. */
    fun onMapLongClick(point: MapLatLon, routeUrl: String) {
        val s = _state.value
        if (!s.isBuildingRoute) return
        if (s.routeStart == null) setRouteStart(point, routeUrl) else setRouteEnd(point, routeUrl)
    }

    fun setRouteStart(point: MapLatLon, routeUrl: String) {
        _state.update { it.copy(routeStart = point, isBuildingRoute = true) }
        buildRoute(routeUrl)
    }

    fun setRouteEnd(point: MapLatLon, routeUrl: String) {
        _state.update { it.copy(routeEnd = point, isBuildingRoute = true) }
        buildRoute(routeUrl)
    }

    fun clearRoute() {
        routeJob?.cancel()
        _state.update {
            it.copy(
                routeStart = null, routeEnd = null, routeGeoJson = null,
                isBuildingRoute = false, isLoadingRoute = false,
            )
        }
    }

    /** Asks for the route once both ends are set; the answer is a GeoJSON Feature (LineString). */
    private fun buildRoute(routeUrl: String) {
        val start = _state.value.routeStart ?: return
        val end = _state.value.routeEnd ?: return
        routeJob?.cancel()
        routeJob = viewModelScope.launch {
            _state.update { it.copy(isLoadingRoute = true, routeGeoJson = null) }
            val geoJson = call {
                api.buildRoute(routeUrl, "${start.lat},${start.lon}", "${end.lat},${end.lon}")
            }?.string()
            _state.update { it.copy(isLoadingRoute = false, routeGeoJson = geoJson) }
        }
    }

    /** The body of a successful response, or null on an HTTP error or a failed connection. */
    private suspend fun <T> call(block: suspend () -> Response<T>): T? =
        try {
            block().body()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
}
