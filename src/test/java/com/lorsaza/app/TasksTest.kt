/*
 * Tests the tasks tab and the task creation form against data made through StubRest, then reads
 * the server's copy to check what was saved. Helpers open the tab or the form after logging in.
 * pickAssignee opens the assignee list and waits until the expected people appear and the excluded
 * ones are absent before it chooses. The tests cover the assigned and created tabs with status
 * changes and manual reload, validation, assignee filtering, deadline and marker entry in both
 * coordinate systems, and a server refusal.
 */
package com.lorsaza.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.lorsaza.app.util.Sk42Converter
import java.time.LocalDate
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

class TasksTest : AppTest() {
    private fun openTasks() {
        login()
        waitForText("Задачи")
        button("Задачи").performClick()
    }

    private fun openCreateForm() {
        openTasks()
        compose.onNodeWithContentDescription("Новая задача").performClick()
        waitForText("Постановка задачи")
    }

    /** The [index]th field labelled [label] (the marker editor repeats its labels per marker). */
    private fun nthField(label: String, index: Int) = compose.onAllNodes(hasText(label) and hasSetTextAction())[index]

    /** Opens the assignee list, waits until it offers [option] and [offered] but none of [notOffered], picks [option]. */
    private fun pickAssignee(option: String, offered: List<String> = emptyList(), notOffered: List<String> = emptyList()) {
        field("Выберите исполнителя (позывной или ФИО)").performClick()
        (offered + option).forEach { waitForText(it) }
        // Fails after five seconds if any excluded callsign still appears anywhere, even inside a
        // longer label.
        compose.waitUntil(5_000) { notOffered.all { compose.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isEmpty() } }
        compose.onNode(hasText(option) and hasClickAction()).performClick()
    }

    @Test
    fun tabsStatusChangeReloadAndNewTask() {
        val admin = StubRest.admin()
        val boec = StubRest.user(admin, "Боец", "Стрелок")
        StubRest.task(boec, "Доложить обстановку", admin)
        StubRest.task(admin, "Проверить связь", boec)
        // The admin starts on the tab of tasks assigned to them, so only the task Боец created is
        // listed.
        openTasks()
        waitForText("Доложить обстановку")
        compose.onNodeWithText("Проверить связь").assertDoesNotExist()
        button("Начать").performClick()
        waitForText("В работе")
        // Index 0 is the only task assigned to the admin.
        val status = StubRest.call("GET", "tasks/assigned", admin.token).jsonArray[0].jsonObject["status"]!!
        assertEquals("in_progress", status.jsonPrimitive.content)
        button("Выполнено").performClick()
        waitForText("Выполнена")

        // On this tab the admin is the creator, not the assignee, so no start buttons are offered.
        button("Мои").performClick()
        waitForText("Проверить связь")
        compose.onNodeWithText("Доложить обстановку").assertDoesNotExist()
        compose.onAllNodesWithText("Начать").assertCountEquals(0)
        StubRest.task(admin, "Занять позицию", boec)
        // A task created on the server after the list loaded shows only after a manual reload.
        compose.onNodeWithContentDescription("Обновить").performClick()
        waitForText("Занять позицию")

        compose.onNodeWithContentDescription("Новая задача").performClick()
        waitForText("Постановка задачи")
    }

    @Test
    fun createTaskWithAllowedAssigneeDeadlineAndMarkers() {
        val admin = StubRest.admin() // Командир роты, Штаб
        StubRest.user(admin, "Боец", "Стрелок") // offered, listed first, same first name as Связист
        val svyazist = StubRest.user(admin, "Связист", "Стрелок")
        StubRest.user(admin, "Комбат", "Командир батальона") // senior: not offered
        StubRest.user(admin, "Чужой", "Стрелок", unit = "1-й батальон") // another unit: not offered
        StubRest.user(admin, "Новичок", null) // no position: not offered
        openCreateForm()

        // Submitting the empty form must raise both the title error and the assignee error.
        button("Поставить задачу").performScrollTo().performClick()
        waitForText("Введите заголовок")
        waitForText("Выберите исполнителя")

        field("Заголовок задачи").performTextInput("Разведка")
        field("Описание").performTextInput("Пройти маршрутом")
        // Labels read callsign, rank, then a last name built as the callsign plus "ов", first name
        // Иван and patronymic Петрович, as StubRest.user fills them; for example, "Связист" gives
        // "Связистов Иван Петрович".
        pickAssignee(
            "Связист — Капитан Связистов Иван Петрович",
            offered = listOf("Боец — Капитан Боецов Иван Петрович"),
            notOffered = listOf("Комбат", "Чужой", "Новичок")
        )

        compose.onNodeWithContentDescription("Выбрать дату").performClick()
        // Assumes the picker opens on the current month; the first clickable node containing "15"
        // is taken.
        val day = LocalDate.now().withDayOfMonth(15)
        compose.onAllNodes(hasText("15", substring = true) and hasClickAction())[0].performClick()
        button("OK").performClick()
        waitForText(day.toString())

        // Three markers are added: the first gets only a comment, the second gets WGS-84 latitude
        // and longitude, and the third gets SK-42 X and Y.
        repeat(3) { button("Добавить").performScrollTo().performClick() }
        nthField("Комментарий", 0).performTextInput("лишняя")
        nthField("Широта", 1).performTextInput("55.75")
        nthField("Долгота", 1).performTextInput("37.62")
        nthField("Комментарий", 1).performTextInput("КП")
        nthField("СК-42 X", 2).performTextInput("6200000")
        nthField("СК-42 Y", 2).performTextInput("7400000")
        // Deleting the first marker leaves two, so the third marker's heading must disappear.
        compose.onAllNodesWithContentDescription("Удалить метку")[0].performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Метка 3").fetchSemanticsNodes().isEmpty() }

        button("Поставить задачу").performScrollTo().performClick()
        waitForText("Мои")
        button("Мои").performClick()
        waitForText("Разведка")

        // single() also asserts that exactly one task was created.
        val task = StubRest.call("GET", "tasks/created", admin.token).jsonArray.single().jsonObject
        fun text(key: String) = task[key]!!.jsonPrimitive.content
        assertEquals("Пройти маршрутом", text("description"))
        assertEquals(svyazist.id, task["assignedTo"]!!.jsonObject["id"]!!.jsonPrimitive.content)
        assertEquals(day.toString(), text("deadline"))
        // Destructuring expects the two remaining markers in entry order. A missing comment is
        // stored as JSON null, which content renders as "null".
        val (wgs, sk42) = task["markers"]!!.jsonArray.map { m ->
            listOf("latitude", "longitude", "comment").map { m.jsonObject[it]!!.jsonPrimitive.content }
        }
        assertEquals(listOf("55.75", "37.62", "КП"), wgs)
        // The SK-42 marker is expected to hold the converter's own WGS-84 result for the same X
        // and Y, with no comment.
        val (lat, lon) = Sk42Converter.sk42ToWgs84(6_200_000.0, 7_400_000.0)!!
        assertEquals(listOf(lat.toString(), lon.toString(), "null"), sk42)
    }

    @Test
    fun serverRefusalShowsErrorAndStaysOnForm() {
        val admin = StubRest.admin()
        val boec = StubRest.user(admin, "Боец", "Стрелок")
        openCreateForm()
        field("Заголовок задачи").performTextInput("Разведка")
        pickAssignee("Боец — Капитан Боецов Иван Петрович")
        // Removing the chosen assignee on the server makes the create request fail, even though
        // the form has already accepted that assignee.
        StubRest.call("DELETE", "admin/users/${boec.id}", admin.token)
        button("Поставить задачу").performScrollTo().performClick()
        waitForText("Ошибка создания задачи")
        compose.onNodeWithText("Постановка задачи").assertExists()
    }
}
