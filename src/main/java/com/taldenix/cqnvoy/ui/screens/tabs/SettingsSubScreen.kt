/*
 * Five named settings sub-screens, with MAIN listed first.
 */
package com.taldenix.cqnvoy.ui.screens.tabs

enum class SettingsSubScreen {
    MAIN,
    EDIT_PROFILE,
    APP_SETTINGS,
    ABOUT_US,
    PREMIUM,
    ;
}
