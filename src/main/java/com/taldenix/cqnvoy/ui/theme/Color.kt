/*
 * Top-level palette of opaque ARGB colours for an all-black, greyscale UI: a pure-black base with
 * two barely raised surfaces, a grey ladder, white accents and a few saturated semantic colours,
 * which the dark colour scheme in the theme draws on.
 */
package com.taldenix.cqnvoy.ui.theme

import androidx.compose.ui.graphics.Color

// ─── Core palette ────────────────────────────────────────────────────────────

val NowBlack          = Color(0xFF000000)
val NowSurface        = Color(0xFF0A0A0A)
val NowSurfaceVariant = Color(0xFF141414)

// ─── Greyscale ladder (lightest → darkest) ───────────────────────────────────

val NowGray100        = Color(0xFFF5F5F5)
val NowGray200        = Color(0xFFD4D4D4)
val NowGray300        = Color(0xFFA3A3A3)
val NowGray400        = Color(0xFF8A8A8A)
val NowGray500        = Color(0xFF737373)
val NowGray600        = Color(0xFF525252)
val NowGray700        = Color(0xFF404040)
val NowGray800        = Color(0xFF262626)
val NowGray900        = Color(0xFF1A1A1A)

// ─── Accent ──────────────────────────────────────────────────────────────────

val NowAccent         = Color(0xFFFFFFFF)   // pure white
val NowAccentVariant  = Color(0xFFE5E5E5)
/**
 * Same value as NowGray600.
 */
val NowAccentDim      = Color(0xFF525252)

// ─── Semantic states ─────────────────────────────────────────────────────────

val NowLocked         = Color(0xFF0D0D0D)
/**
 * This is an alias, not a separate value, so it changes whenever NowAccent does.
 */
val NowAlive          = NowAccent
val NowError          = Color(0xFFFF4444)
val NowSuccess        = Color(0xFF34C759)
val NowWarning        = Color(0xFFFFD60A)
val NowInfo           = Color(0xFF0A84FF)
val NowWhite          = Color(0xFFFFFFFF)
