package com.lorsaza.app

import org.junit.Test

class EntryFlowTest : AppTest() {
    @Test
    fun result78OpensLoginAndAdminLogsIn() {
        login()
        waitForText("Заполните профиль")
    }
}
