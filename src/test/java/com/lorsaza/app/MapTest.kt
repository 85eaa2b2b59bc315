/*
 * Drives the map screen against data made through StubRest and checks what the app hands the map
 * engine, not what it draws. Each test logs in through openMap, then polls GeoJSON sources by id
 * (people, tasks, me, route, route-ends) until they contain the expected names and coordinates.
 * Positions arrive from three directions: a colleague's over REST, the device's through
 * Robolectric's location shadow, and route points through search picks or direct calls to the
 * map's long-click listeners.
 */
package com.lorsaza.app

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lorsaza.stub.ADMIN_CALLSIGN
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Shadows.shadowOf

class MapTest : AppTest() {
    /**
     * The map view is read again on every use, so it follows whichever map view openMap waited
     * for, and the !! fails the test if none exists yet.
     */
    private val map get() = MapView.last!!.map

    /** The GeoJSON the map engine holds for source [id] ("" before the style loads). */
    private fun source(id: String): String = map.style?.getSourceAs<GeoJsonSource>(id)?.geoJson.orEmpty()

    /** Waits for [condition] on what the engine records; idling lets the app's recompositions run. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * This is true once every part occurs in the source's GeoJSON text. GeoJSON writes longitude
     * first, so latitude 55.7 and longitude 37.5 are matched as "[37.5,55.7]".
     */
    private fun waitForSource(id: String, vararg parts: String) = waitFor { parts.all { it in source(id) } }

    /** Logs the admin in and opens the map with the location permission granted. */
    private fun openMap() {
        // The field is cleared so that the wait below passes only for a map view built by this
        // opening, not one left over from an earlier step.
        MapView.last = null
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        login()
        waitForText("Карта")
        button("Карта").performClick()
        // The style must exist before source() can return anything but an empty string.
        waitFor { MapView.last?.map?.style != null }
    }

    private fun searchAndPick(query: String, place: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(query)
        compose.onNodeWithContentDescription("Найти").performClick()
        // A result row, not the search field that holds the query.
        val row = hasText(place) and hasClickAction() and !hasSetTextAction()
        // Results arrive asynchronously, so the click waits until at least one matching row is in
        // the tree.
        compose.waitUntil(10_000) { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(row).performClick()
    }

    @Test
    fun colleaguesOwnPositionTasksStyleSearchAndRoute() {
        val admin = StubRest.admin(showLocation = true)
        val boec = StubRest.user(admin, "Боец", "Стрелок", showLocation = true)
        StubRest.call("PUT", "location", boec.token, buildJsonObject { put("latitude", 55.7); put("longitude", 37.5) })
        StubRest.task(boec, "Высота 210", admin, """[{"latitude":55.8,"longitude":37.4}]""")
        openMap()
        waitForSource("people", "Боец", "[37.5,55.7]")
        waitForSource("tasks", "Высота 210", "[37.4,55.8]")

        val device = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.75; longitude = 37.61; time = System.currentTimeMillis()
        }
        // Robolectric's shadow delivers this fix as if the GPS provider had reported it.
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).simulateLocation(device)
        waitForSource("me", "[37.61,55.75]")
        // This passes only once the server lists the admin at latitude 55.75, which means the app
        // has uploaded the device position it received.
        waitFor {
            StubRest.call("GET", "location/all", admin.token).jsonArray.map { it.jsonObject }.any {
                it["callsign"]!!.jsonPrimitive.content == ADMIN_CALLSIGN && it["latitude"]!!.jsonPrimitive.double == 55.75
            }
        }

        button("Спутник").performClick()
        waitFor { "World_Imagery" in map.style!!.json }
        // The people and tasks sources must still hold their data after the style swap.
        waitForSource("people", "Боец")
        waitForSource("tasks", "Высота 210")

        searchAndPick("вокзал", "Казанский вокзал")
        // The camera is expected to centre exactly on the picked result's coordinates.
        assertEquals(listOf(55.7737, 37.6567), map.cameraTarget!!.let { listOf(it.latitude, it.longitude) })
        button("Начало маршрута").performClick()
        searchAndPick("ВДНХ", "ВДНХ")
        button("Конец маршрута").performClick()
        waitForText("Маршрут построен")
        // The route line runs from the station's coordinates to ВДНХ's, both written longitude
        // first.
        waitForSource("route", "LineString", "[37.6567,55.7737]", "[37.6377,55.8263]")
        assertTrue("start" in source("route-ends") && "end" in source("route-ends"))
    }

    @Test
    fun routeByLongPressesAndClear() {
        StubRest.admin()
        openMap()
        compose.onNodeWithContentDescription("Построить маршрут").performClick()
        waitForText("Удерживайте точку на карте: начало маршрута")
        // Long presses are simulated by calling each registered listener on the UI thread with a
        // fixed point.
        compose.runOnUiThread { map.longClickListeners.forEach { it.onMapLongClick(LatLng(55.70, 37.50)) } }
        waitForText("Удерживайте точку на карте: конец маршрута")
        compose.runOnUiThread { map.longClickListeners.forEach { it.onMapLongClick(LatLng(55.80, 37.70)) } }
        waitForText("Маршрут построен")
        waitForSource("route", "LineString", "[37.5,55.7]", "[37.7,55.8]")
        button("Сбросить маршрут").performClick()
        // Clearing the route must empty both the line and the end markers.
        waitFor { "LineString" !in source("route") && "start" !in source("route-ends") }
    }
}
