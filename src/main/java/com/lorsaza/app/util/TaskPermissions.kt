package com.lorsaza.app.util

/**
 * Who may give a task to whom, by position seniority in [MilitaryData.positions].
 */
object TaskPermissions {

    /**
     * True when the assignee's position is below the assigner's and, where both units are known,
     * both serve in the same unit. An unknown position on either side gives false.
     */
    fun canAssignTask(
        myPosition: String?,
        myUnit: String?,
        userPosition: String?,
        userUnit: String?
    ): Boolean {
        val myIndex = myPosition?.let { MilitaryData.positions.indexOf(it) } ?: -1
        val userIndex = userPosition?.let { MilitaryData.positions.indexOf(it) } ?: -1
        if (myIndex < 0 || userIndex < 0) return false
        if (userIndex <= myIndex) return false
        if (!myUnit.isNullOrBlank() && !userUnit.isNullOrBlank() && myUnit != userUnit) return false
        return true
    }
}
