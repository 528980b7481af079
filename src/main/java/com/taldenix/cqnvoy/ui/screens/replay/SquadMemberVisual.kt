package com.taldenix.cqnvoy.ui.screens.replay

/** Display data for a squad member shown during the replay. */
internal data class SquadMemberVisual(
    val id: String,
    val name: String,
    val initial: String,
    val staggerOffset: Float,
)
