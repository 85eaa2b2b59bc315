/*
 * Lists map display styles, each with a Russian label.
 */
package com.lorsaza.app.ui.map

enum class MapStyle(val label: String) { SCHEME("Схема"), SATELLITE("Спутник"), HYBRID("Гибрид") }
