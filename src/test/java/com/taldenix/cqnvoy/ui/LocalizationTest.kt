/*
 * Checks that the language code saved in shared preferences sets the language MainActivity starts
 * in, and that an unknown code falls back to English.
 */
package com.taldenix.cqnvoy.ui

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taldenix.cqnvoy.FreshApp
import com.taldenix.cqnvoy.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AndroidJUnit4::class)
class LocalizationTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * commit writes the preference synchronously, so it is stored before the activity launched
     * next reads it. The compose rule is empty because the activity is started here, not by the
     * rule.
     */
    private fun startWithLanguage(code: String) {
        RuntimeEnvironment.getApplication().getSharedPreferences("cqnvoy_prefs", Context.MODE_PRIVATE)
            .edit().putString("app_language_code", code).commit()
        ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun languageSavedInPrefsIsTheOneShown() {
        startWithLanguage("tr")
        compose.onNodeWithText("CQNVOY OLUŞTUR").assertIsDisplayed()
    }

    @Test
    fun unknownLanguageCodeShowsEnglish() {
        startWithLanguage("xx")
        compose.onNodeWithText("CREATE CQNVOY").assertIsDisplayed()
    }
}
