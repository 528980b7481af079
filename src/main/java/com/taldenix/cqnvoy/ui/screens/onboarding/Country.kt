package com.taldenix.cqnvoy.ui.screens.onboarding

import java.util.Locale

data class Country(
  val name: String,
  val isoCode: String,
  val dialCode: String,
) {
  // Maps each letter of the ISO code to its regional indicator symbol
  val flag: String
    get() {
      // The offset puts 'A' on U+1F1E6, so 'T' (19 letters on) maps to U+1F1F9, and "TR" becomes
      // two regional indicators shown as one flag.
      val base = 0x1F1E6 - 'A'.code
      return isoCode.uppercase(Locale.ROOT).asSequence()
        .map { String(Character.toChars(base + it.code)) }
        .joinToString("")
    }

  val displayCode: String get() = "+$dialCode"
}
