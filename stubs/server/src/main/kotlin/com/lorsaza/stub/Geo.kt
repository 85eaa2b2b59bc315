// Stand-in for the app's server, written for local runs and tests: place search over a shipped list and straight-line routes.
package com.lorsaza.stub

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The places the search knows: central Moscow. */
val places = listOf(
    Place("Красная площадь", "Москва, Красная площадь", 55.7539, 37.6208),
    Place("ГУМ", "Москва, Красная площадь, 3", 55.7547, 37.6215),
    Place("Парк Зарядье", "Москва, ул. Варварка, 6", 55.7512, 37.6286),
    Place("Большой театр", "Москва, Театральная площадь, 1", 55.7601, 37.6186),
    Place("Третьяковская галерея", "Москва, Лаврушинский пер., 10", 55.7414, 37.6208),
    Place("Храм Христа Спасителя", "Москва, ул. Волхонка, 15", 55.7446, 37.6055),
    Place("Парк Горького", "Москва, ул. Крымский Вал, 9", 55.7298, 37.6010),
    Place("Стадион Лужники", "Москва, ул. Лужники, 24", 55.7158, 37.5537),
    Place("Воробьёвы горы", "Москва, ул. Косыгина, 28", 55.7105, 37.5430),
    Place("Белорусский вокзал", "Москва, пл. Тверская Застава, 7", 55.7767, 37.5820),
    Place("Казанский вокзал", "Москва, Комсомольская пл., 2", 55.7737, 37.6567),
    Place("Курский вокзал", "Москва, ул. Земляной Вал, 29", 55.7577, 37.6610),
    Place("ВДНХ", "Москва, проспект Мира, 119", 55.8263, 37.6377)
)

fun searchPlaces(query: String): List<Place> {
    val q = query.trim()
    if (q.isEmpty()) return emptyList()
    return places.filter { it.name.contains(q, ignoreCase = true) || it.address.contains(q, ignoreCase = true) }
}

/** Parses "lat,lon"; null when it is not two numbers. */
fun parseLatLon(text: String?): Pair<Double, Double>? {
    val parts = text?.split(',') ?: return null
    if (parts.size != 2) return null
    val lat = parts[0].trim().toDoubleOrNull() ?: return null
    val lon = parts[1].trim().toDoubleOrNull() ?: return null
    return lat to lon
}

fun haversineMetres(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(b.first - a.first)
    val dLon = Math.toRadians(b.second - a.second)
    val h = sin(dLat / 2).pow(2) +
        cos(Math.toRadians(a.first)) * cos(Math.toRadians(b.first)) * sin(dLon / 2).pow(2)
    return 2 * r * asin(sqrt(h))
}

/** A GeoJSON Feature: the straight segment from [start] to [end] in ten steps, with its length. */
fun routeFeature(start: Pair<Double, Double>, end: Pair<Double, Double>): JsonObject {
    val steps = 10
    return buildJsonObject {
        put("type", "Feature")
        putJsonObject("geometry") {
            put("type", "LineString")
            putJsonArray("coordinates") {
                for (i in 0..steps) {
                    val t = i.toDouble() / steps
                    addJsonArray {
                        add(start.second + (end.second - start.second) * t)
                        add(start.first + (end.first - start.first) * t)
                    }
                }
            }
        }
        putJsonObject("properties") {
            put("distance", haversineMetres(start, end))
        }
    }
}
