/*
 * Shows a MapLibre map with place search, route building and live markers. The composable keeps
 * the map objects in local state: the MapView, the ready MapLibreMap, the loaded Style, the tile
 * style choice and the picked search result. MapViewModel holds the data, and each recomposition
 * turns it into one GeoJSON string per source, which is written into the loaded style. The chain
 * runs getMapAsync, which sets map, then a style effect that loads tiles and adds sources and
 * layers, then sets style, which lets the data effect write. GPS fixes, map long presses and
 * search picks all report to the view model.
 */
package com.lorsaza.app.ui.map

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorsaza.app.R
import com.lorsaza.app.ui.theme.darkBackground
import com.lorsaza.app.ui.theme.darkSurface
import com.lorsaza.app.ui.theme.dividerColor
import com.lorsaza.app.ui.theme.goldAccent
import com.lorsaza.app.ui.theme.textHint
import com.lorsaza.app.ui.theme.textPrimary
import com.lorsaza.app.ui.theme.textSecondary
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory.circleColor
import org.maplibre.android.style.layers.PropertyFactory.circleRadius
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.lineWidth
import org.maplibre.android.style.sources.GeoJsonSource

// Raster tile URL templates for each MapStyle; HYBRID lays the labels over the satellite tiles.
private const val SCHEME_TILES = "https://tile.openstreetmap.org/{z}/{x}/{y}.png"
/**
 * This server's template puts {y} before {x}, unlike the scheme tiles; MapLibre fills placeholders
 * by name, so each URL keeps its server's own order.
 */
private const val SATELLITE_TILES =
    "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}"
/**
 * Only the HYBRID style uses this. It is listed after the satellite tiles, so its layer draws
 * above them.
 */
private const val LABEL_TILES =
    "https://server.arcgisonline.com/ArcGIS/rest/services/Reference/World_Boundaries_and_Places/MapServer/tile/{z}/{y}/{x}"

/** GeoJSON sources drawn as circles, with their colours; "route" is drawn as a line. */
private val pointSources = listOf(
    "people" to "#4CAF50",
    "tasks" to "#E53935",
    "route-ends" to "#D4AF37",
    "me" to "#2196F3",
)

/**
 * Lint cannot follow the hasPermission check that comes before getLastKnownLocation and
 * requestLocationUpdates in the effect below, so the warning is turned off for the whole
 * composable.
 */
@SuppressLint("MissingPermission")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapScreen(viewModel: MapViewModel = hiltViewModel()) {
    // Collection pauses while the lifecycle is below STARTED, so state does not change while the
    // screen is hidden.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Both URLs come from resources and are only passed through to view model calls; this
    // composable makes no network requests itself.
    val searchUrl = stringResource(R.string.search_url)
    val routeUrl = stringResource(R.string.route_url)
    // Plain remember, so the tile style resets to SCHEME whenever this composable leaves
    // composition and comes back.
    var mapStyle by remember { mutableStateOf(MapStyle.SCHEME) }
    // Stays null until getMapAsync calls back. The style and centring code skips work while it is
    // null.
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    // Null while a style is loading. This keeps the data effect from writing to sources that do
    // not exist yet.
    var style by remember { mutableStateOf<Style?>(null) }
    // Non-null after a result is tapped: the results list hides and the detail card with the route
    // buttons shows instead.
    var picked by remember { mutableStateOf<SearchResultItem?>(null) }
    // One MapView per composition. onCreate gets no saved state; start, resume, pause, stop and
    // destroy come from the lifecycle effect below.
    val mapView = remember { MapView(context).apply { onCreate(null) } }

    // Own position: asked for once; updates flow while the permission is held and the screen shown.
    var hasPermission by remember {
        // Only the fine permission counts at start, matching the GPS provider used for updates.
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // Both permissions are requested, but the result handler below counts only the fine one; a
    // coarse-only grant leaves hasPermission false.
    val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The result map's lookup is nullable, so == true treats a missing entry as denied.
        hasPermission = it[Manifest.permission.ACCESS_FINE_LOCATION] == true
    }
    // Runs once each time the screen enters composition, so a user who denied is asked again on
    // the next visit.
    LaunchedEffect(Unit) {
        if (!hasPermission) permissionLauncher.launch(locationPermissions)
    }
    // Keyed on hasPermission: when a grant flips it to true, the effect reruns and registers the
    // listener; while it is false, the effect only returns an empty disposer.
    DisposableEffect(hasPermission) {
        if (!hasPermission) return@DisposableEffect onDispose { }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = LocationListenerCompat { viewModel.onMyLocation(it.latitude, it.longitude) }
        // Seeds the position from the last known GPS fix straight away, when one exists, instead
        // of waiting for the first update.
        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?.let { viewModel.onMyLocation(it.latitude, it.longitude) }
        // Updates come at most every 10,000 ms and only after at least 10 m of movement; each one
        // goes to onMyLocation.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 10f, listener)
        // Unregisters when the screen leaves composition or the permission key changes, so
        // listeners never pile up.
        onDispose { locationManager.removeUpdates(listener) }
    }

    // MapView follows the screen's lifecycle.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Adding the observer replays events up to the current state, so an already resumed screen
    // starts and resumes the MapView right away.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // If the screen leaves composition while still started or resumed, no ON_PAUSE or ON_STOP
        // will arrive, so they are sent by hand before onDestroy to keep the MapView's calls in
        // order.
        onDispose {
            lifecycle.removeObserver(observer)
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onPause()
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStop()
            mapView.onDestroy()
        }
    }

    // Keyed on the remembered MapView, so the listener is added once per MapView.
    LaunchedEffect(mapView) {
        mapView.getMapAsync { m ->
            m.addOnMapLongClickListener { p ->
                viewModel.onMapLongClick(MapLatLon(p.latitude, p.longitude), routeUrl)
                // Returning true consumes the long press, so no other long-click handling runs.
                true
            }
            // Setting map restarts the style effect, which loads the first style.
            map = m
        }
    }

    // A new style drops the added sources and layers, so they are added again once it loads.
    LaunchedEffect(map, mapStyle) {
        // Skips the run until the map is ready; setting map later runs it again.
        val m = map ?: return@LaunchedEffect
        // Cleared first so the data effect stops writing to the old style's sources while the new
        // one loads.
        style = null
        // In the callback, every source starts as an empty FeatureCollection. Setting style then
        // reruns the data effect, which fills the sources with current data.
        m.setStyle(Style.Builder().fromJson(styleJson(mapStyle))) { loaded ->
            (pointSources.map { it.first } + "route").forEach { loaded.addSource(GeoJsonSource(it, points(emptyList()))) }
            // Added before the circle layers. Later layers draw on top, so markers stay visible
            // over the route line.
            loaded.addLayer(LineLayer("route-line", "route").withProperties(lineColor("#D4AF37"), lineWidth(5f)))
            // One circle layer per source, with ids such as "people-circles", in pointSources
            // order; "me" is added last and draws on top.
            pointSources.forEach { (id, colour) ->
                loaded.addLayer(CircleLayer("$id-circles", id).withProperties(circleColor(colour), circleRadius(7f)))
            }
            style = loaded
        }
    }

    // A position exists only when both latitude and longitude are non-null.
    val myPosition = state.myLatitude?.let { lat -> state.myLongitude?.let { MapLatLon(lat, it) } }
    // Rebuilt on every recomposition. Task markers missing either coordinate are skipped and take
    // the task title as their name; with no route, an empty collection clears the line.
    val geoJson = mapOf(
        "people" to points(state.userLocations.map { MapLatLon(it.latitude, it.longitude) to it.callsign }),
        "tasks" to points(state.assignedTasks.flatMap { task ->
            task.markers.mapNotNull { m ->
                m.latitude?.let { lat -> m.longitude?.let { MapLatLon(lat, it) to task.title } }
            }
        }),
        "route-ends" to points(listOfNotNull(state.routeStart?.let { it to "start" }, state.routeEnd?.let { it to "end" })),
        "me" to points(listOfNotNull(myPosition?.let { it to "me" })),
        "route" to (state.routeGeoJson ?: points(emptyList())),
    )
    // Effect keys are compared with equals, so this rerun happens only when the style changes or
    // some GeoJSON string differs.
    LaunchedEffect(style, geoJson) {
        val s = style ?: return@LaunchedEffect
        // Sources missing from the style are skipped through the null-safe call.
        geoJson.forEach { (id, json) -> s.getSourceAs<GeoJsonSource>(id)?.setGeoJson(json) }
    }

    // Clears the picked result first, so the results list can show again when the new results
    // arrive.
    val doSearch = {
        picked = null
        viewModel.search(searchUrl)
    }
    val cardColors = CardDefaults.cardColors(containerColor = darkSurface)

    Box(Modifier.fillMaxSize()) {
        // The factory returns the remembered MapView, so recomposition never builds a new one.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())

        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Any edit clears the picked result, which hides the detail card and lets the results
            // list show again.
            OutlinedTextField(
                value = state.searchQuery,
                onValueChange = {
                    picked = null
                    viewModel.onSearchQueryChange(it)
                },
                placeholder = { Text("Поиск места") },
                singleLine = true,
                trailingIcon = {
                    IconButton(onClick = doSearch) {
                        Icon(Icons.Default.Search, contentDescription = "Найти", tint = goldAccent)
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { doSearch() }),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    focusedContainerColor = darkSurface,
                    unfocusedContainerColor = darkSurface,
                    focusedBorderColor = goldAccent,
                    unfocusedBorderColor = dividerColor,
                    cursorColor = goldAccent,
                    focusedPlaceholderColor = textHint,
                    unfocusedPlaceholderColor = textHint,
                ),
                modifier = Modifier.fillMaxWidth()
            )
            // Shows while the view model reports a search in progress.
            if (state.isSearching) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = goldAccent)
            }
            // The list and the detail card never show together: the list needs picked to be null.
            if (picked == null && state.searchResults.isNotEmpty()) {
                Card(colors = cardColors) {
                    // Capped at 240 dp so a long list leaves room for the chips and the route card
                    // below.
                    LazyColumn(Modifier.heightIn(max = 240.dp)) {
                        items(state.searchResults) { item ->
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Storing the item hides this list; the camera moves only
                                        // if the map is already ready.
                                        picked = item
                                        map?.centre(item.lat, item.lon)
                                    }
                                    .padding(12.dp)
                            ) {
                                Text(item.name, color = textPrimary)
                                Text(item.address, color = textSecondary, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
            // The detail card reuses the picked item's coordinates for both route buttons.
            picked?.let { item ->
                val point = MapLatLon(item.lat, item.lon)
                Card(colors = cardColors) {
                    Column(Modifier.padding(12.dp)) {
                        Text(item.name, color = textPrimary)
                        Text(item.address, color = textSecondary, fontSize = 12.sp)
                        Row {
                            // Start and end go to the view model with the route URL; this
                            // composable never builds the route itself.
                            TextButton(onClick = { viewModel.setRouteStart(point, routeUrl) }) {
                                Text("Начало маршрута", color = goldAccent)
                            }
                            TextButton(onClick = { viewModel.setRouteEnd(point, routeUrl) }) {
                                Text("Конец маршрута", color = goldAccent)
                            }
                        }
                    }
                }
            }
            // Picking a chip changes mapStyle, which restarts the style effect: sources are
            // re-added empty, then refilled by the data effect.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MapStyle.entries.forEach { s ->
                    FilterChip(
                        selected = s == mapStyle,
                        onClick = { mapStyle = s },
                        label = { Text(s.label) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = darkSurface,
                            labelColor = textPrimary,
                            selectedContainerColor = goldAccent,
                            selectedLabelColor = darkBackground,
                        )
                    )
                }
            }
            // Shown in route mode or while either end is set, so a half-built route can still be
            // reset after leaving the mode.
            if (state.isBuildingRoute || state.routeStart != null || state.routeEnd != null) {
                Card(colors = cardColors) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = when {
                                // Checked in order. Example: start set, end unset, nothing loading
                                // and no route yet gives the prompt for the end point.
                                state.isLoadingRoute -> "Построение маршрута…"
                                state.routeGeoJson != null -> "Маршрут построен"
                                state.routeStart == null -> "Удерживайте точку на карте: начало маршрута"
                                else -> "Удерживайте точку на карте: конец маршрута"
                            },
                            color = textPrimary,
                            fontSize = 13.sp,
                            modifier = Modifier.weight(1f)
                        )
                        // The reset button calls clearRoute on the view model; the text shown by
                        // this card depends only on view model state.
                        TextButton(onClick = viewModel::clearRoute) {
                            Text("Сбросить маршрут", color = goldAccent)
                        }
                    }
                }
            }
        }

        Column(
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Switches route mode. The colours invert while it is on: gold background with a dark
            // icon.
            SmallFloatingActionButton(
                onClick = viewModel::toggleRouteBuilding,
                containerColor = if (state.isBuildingRoute) goldAccent else darkSurface,
                contentColor = if (state.isBuildingRoute) darkBackground else goldAccent
            ) {
                Icon(Icons.Default.Directions, contentDescription = "Построить маршрут")
            }
            FloatingActionButton(
                onClick = {
                    if (myPosition != null) {
                        // Centres only when a fix is known and the map is ready.
                        map?.centre(myPosition.lat, myPosition.lon)
                    } else if (!hasPermission) {
                        // With no fix and no permission, the button asks again. With permission
                        // but no fix yet, it does nothing.
                        permissionLauncher.launch(locationPermissions)
                    }
                },
                containerColor = darkSurface,
                contentColor = goldAccent
            ) {
                Icon(Icons.Default.MyLocation, contentDescription = "Моё местоположение")
            }
        }

        // A spinner in the centre of the map while the view model reports loading.
        if (state.isLoading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = goldAccent)
        }
    }
}

/**
 * Animates the camera to the point at zoom 15.
 */
private fun MapLibreMap.centre(lat: Double, lon: Double) {
    animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), 15.0))
}

/** A style of raster tile sources only; markers and the route are added as GeoJSON on top. */
private fun styleJson(style: MapStyle): String {
    // HYBRID uses two tile sets, satellite imagery and then labels; the other styles use one.
    val tiles = when (style) {
        MapStyle.SCHEME -> listOf(SCHEME_TILES)
        MapStyle.SATELLITE -> listOf(SATELLITE_TILES)
        MapStyle.HYBRID -> listOf(SATELLITE_TILES, LABEL_TILES)
    }
    // The MapLibre style spec version is 8; the style holds only raster sources and their layers.
    return buildJsonObject {
        put("version", 8)
        putJsonObject("sources") {
            // Sources are named by index: "tiles0", "tiles1".
            tiles.forEachIndexed { i, url ->
                putJsonObject("tiles$i") {
                    put("type", "raster")
                    putJsonArray("tiles") { add(url) }
                    // Each raster source declares 256-pixel tiles.
                    put("tileSize", 256)
                }
            }
        }
        // Layers follow the tile list order, so for HYBRID "tiles1" with the labels draws over
        // "tiles0" with the satellite imagery.
        putJsonArray("layers") {
            tiles.indices.forEach { i ->
                addJsonObject {
                    put("id", "tiles$i")
                    put("type", "raster")
                    put("source", "tiles$i")
                }
            }
        }
    }.toString()
}

/** A GeoJSON FeatureCollection of points, each with a "name" property. */
private fun points(items: List<Pair<MapLatLon, String>>): String = buildJsonObject {
    put("type", "FeatureCollection")
    putJsonArray("features") {
        items.forEach { (p, name) ->
            addJsonObject {
                put("type", "Feature")
                putJsonObject("geometry") {
                    put("type", "Point")
                    // GeoJSON puts longitude before latitude, so lon is written first.
                    putJsonArray("coordinates") {
                        add(p.lon)
                        add(p.lat)
                    }
                }
                // The name is stored on each feature, but no layer in this file reads it.
                putJsonObject("properties") { put("name", name) }
            }
        }
    }
}.toString()
