package com.example.parkiti

import com.example.parkiti.AppTestSupport.shown
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun opensOnLoginWithRoleCardsAndFields() {
        val activity = AppTestSupport.start()
        listOf(R.id.loginPanel, R.id.cardDriverMode, R.id.cardGuardianMode, R.id.editEmail, R.id.editPassword, R.id.buttonLoginPhone)
            .forEach { assertTrue(activity.shown(it)) }
        assertFalse(activity.shown(R.id.mainContent))
    }
}
