package com.ixtarex.checker

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsStartThenPortugueseAfterThePtBrChip() {
        rule.onNodeWithText("Version 1.0.20").assertExists()
        rule.onNodeWithText("Start").assertIsNotEnabled()
        rule.onNodeWithText("PT-BR").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Iniciar").assertIsNotEnabled()
        rule.onNodeWithText("Versão 1.0.20").assertExists()
    }
}
