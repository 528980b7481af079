package com.taldenix.cqnvoy.core.localization

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import com.taldenix.cqnvoy.domain.model.TravelMode

/**
 * The app's languages, one for each Strings table. The code is what prefs keep under
 * "app_language_code".
 */
enum class AppLanguage(val code: String, val displayName: String, val strings: Strings) {
    ENGLISH("en", "English", EnglishStrings),
    GERMAN("de", "Deutsch", GermanStrings),
    JAPANESE("ja", "日本語", JapaneseStrings),
    TURKISH("tr", "Türkçe", TurkishStrings);

    companion object {
        /** An unknown or missing code falls back to English. */
        fun fromCode(code: String?): AppLanguage = entries.find { it.code.equals(code, ignoreCase = true) } ?: ENGLISH
    }
}

/**
 * The language the app shows; changing it while the app runs recomposes every text.
 */
class LocalizationState(language: AppLanguage) {
    var language by mutableStateOf(language)
    val strings: Strings get() = language.strings
}

val LocalLocalization = staticCompositionLocalOf { LocalizationState(AppLanguage.ENGLISH) }

@Composable
fun LocalizationProvider(state: LocalizationState, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalLocalization provides state, content = content)
}

fun TravelMode.localizedTitle(strings: Strings): String = when (this) {
    TravelMode.CAR -> strings.travelModeCar
    TravelMode.MOTORCYCLE -> strings.travelModeMoto
    TravelMode.BICYCLING -> strings.travelModeBike
    TravelMode.RUNNING -> strings.travelModeRun
    TravelMode.WALKING -> strings.travelModeWalk
}
