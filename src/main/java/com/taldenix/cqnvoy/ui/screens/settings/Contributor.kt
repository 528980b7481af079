/*
 * Holds what the settings screen needs to show one contributor: name, role, description, a creator
 * flag, optional avatar by URL or resource ID, optional links, and avatar layout hints.
 */
package com.taldenix.cqnvoy.ui.screens.settings

import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class Contributor(
    val name: String,
    val roleTitle: String,
    val description: String,
    val isCreator: Boolean = false,
    val avatarUrl: String? = null,
    val avatarResId: Int? = null,
    val githubUrl: String? = null,
    val instagramUrl: String? = null,
    val avatarPadding: Dp = 0.dp,
    val contentScale: ContentScale = ContentScale.Crop,
)
