/*
 * Describes one open-source dependency by name, purpose, license and link.
 */
package com.taldenix.cqnvoy.ui.screens.settings

data class OpenSourceLibrary(
    val name: String,
    val description: String,
    val license: String,
    val url: String,
)
