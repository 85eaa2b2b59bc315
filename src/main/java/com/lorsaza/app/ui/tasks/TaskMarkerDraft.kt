/*
 * Holds one marker's raw text inputs, which are parsed only on submission.
 */
package com.lorsaza.app.ui.tasks

data class TaskMarkerDraft(
    val latitude: String = "",
    val longitude: String = "",
    val sk42X: String = "",
    val sk42Y: String = "",
    val comment: String = ""
)
