/*
 * Four convoy tabs, each paired with the Tabler icon vector that draws it.
 */
package com.taldenix.cqnvoy.ui.screens.convoy

import androidx.compose.ui.graphics.vector.ImageVector
import compose.icons.TablerIcons
import compose.icons.tablericons.Map
import compose.icons.tablericons.Message
import compose.icons.tablericons.Settings
import compose.icons.tablericons.Users

/**
 * Declaration order fixes each tab's ordinal and its place in entries.
 */
enum class ConvoyNavTab(val icon: ImageVector) {
    MAP(TablerIcons.Map),
    PEOPLE(TablerIcons.Users),
    CHAT(TablerIcons.Message),
    SETTINGS(TablerIcons.Settings)
}
