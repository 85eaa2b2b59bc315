/*
 * Checks canAssignTask, which takes the assigner's position and unit, then the assignee's.
 */
package com.lorsaza.app.util

import com.lorsaza.app.util.TaskPermissions.canAssignTask
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TaskPermissionsTest {
    @Test
    fun onlyAJuniorPositionInTheSameOrAnUnknownUnit() {
        assertTrue(canAssignTask("Командир роты", "Штаб", "Командир взвода", "Штаб"))
        // A null assigner unit or an empty assignee unit skips the unit check. Equal or senior
        // positions, a position such as Повар and a null assigner position are refused.
        assertTrue(canAssignTask("Командир роты", null, "Стрелок", "1-й батальон"))
        assertTrue(canAssignTask("Командир роты", "Штаб", "Стрелок", ""))
        assertFalse(canAssignTask("Командир роты", "Штаб", "Командир роты", "Штаб"))
        assertFalse(canAssignTask("Командир взвода", "Штаб", "Командир роты", "Штаб"))
        assertFalse(canAssignTask("Командир роты", "Штаб", "Стрелок", "Рота связи"))
        assertFalse(canAssignTask(null, "Штаб", "Стрелок", "Штаб"))
        assertFalse(canAssignTask("Командир роты", "Штаб", "Повар", "Штаб"))
    }
}
