/*
 * Supplies a fixed country list, a best-effort guess of the device's country, and a phone-number
 * row whose country button opens a searchable bottom sheet. The caller owns the selected Country
 * and the local digits and passes them in, usually starting from detectDeviceCountry().
 * PhoneInputWithCountryPicker keeps only whether the sheet is open. CountryPickerBottomSheet
 * filters allCountries by a query it holds itself and hands the tapped Country back through
 * onCountrySelected. The row then reports it to the caller and closes the sheet.
 */
package com.taldenix.cqnvoy.ui.screens.onboarding

import android.content.Context
import android.telephony.TelephonyManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldenix.cqnvoy.ui.theme.NowGray200
import com.taldenix.cqnvoy.ui.theme.NowGray400
import com.taldenix.cqnvoy.ui.theme.NowGray500
import com.taldenix.cqnvoy.ui.theme.NowGray700
import com.taldenix.cqnvoy.ui.theme.NowSurface
import com.taldenix.cqnvoy.ui.theme.NowSurfaceVariant
import compose.icons.TablerIcons
import compose.icons.tablericons.ChevronDown
import compose.icons.tablericons.Search
import java.util.Locale
import java.util.TimeZone

/**
 * Sorted once by name at first use, so the order of the literal entries does not matter. Dial
 * codes are not unique: "1" appears for Canada, the Dominican Republic and the United States, and
 * "7" for Kazakhstan and Russia. Code that needs to tell entries apart has to use isoCode, alone
 * or together with dialCode.
 */
val allCountries = listOf(
    Country("Afghanistan",        "AF", "93"),
    Country("Albania",            "AL", "355"),
    Country("Algeria",            "DZ", "213"),
    Country("Angola",             "AO", "244"),
    Country("Argentina",          "AR", "54"),
    Country("Armenia",            "AM", "374"),
    Country("Australia",          "AU", "61"),
    Country("Austria",            "AT", "43"),
    Country("Azerbaijan",         "AZ", "994"),
    Country("Bahrain",            "BH", "973"),
    Country("Bangladesh",         "BD", "880"),
    Country("Belarus",            "BY", "375"),
    Country("Belgium",            "BE", "32"),
    Country("Bolivia",            "BO", "591"),
    Country("Bosnia & Herzegovina","BA","387"),
    Country("Brazil",             "BR", "55"),
    Country("Bulgaria",           "BG", "359"),
    Country("Cambodia",           "KH", "855"),
    Country("Cameroon",           "CM", "237"),
    Country("Canada",             "CA", "1"),
    Country("Chile",              "CL", "56"),
    Country("China",              "CN", "86"),
    Country("Colombia",           "CO", "57"),
    Country("Croatia",            "HR", "385"),
    Country("Cuba",               "CU", "53"),
    Country("Czech Republic",     "CZ", "420"),
    Country("Denmark",            "DK", "45"),
    Country("Dominican Republic", "DO", "1"),
    Country("Ecuador",            "EC", "593"),
    Country("Egypt",              "EG", "20"),
    Country("Estonia",            "EE", "372"),
    Country("Ethiopia",           "ET", "251"),
    Country("Finland",            "FI", "358"),
    Country("France",             "FR", "33"),
    Country("Georgia",            "GE", "995"),
    Country("Germany",            "DE", "49"),
    Country("Ghana",              "GH", "233"),
    Country("Greece",             "GR", "30"),
    Country("Guatemala",          "GT", "502"),
    Country("Hungary",            "HU", "36"),
    Country("India",              "IN", "91"),
    Country("Indonesia",          "ID", "62"),
    Country("Iran",               "IR", "98"),
    Country("Iraq",               "IQ", "964"),
    Country("Ireland",            "IE", "353"),
    Country("Israel",             "IL", "972"),
    Country("Italy",              "IT", "39"),
    Country("Ivory Coast",        "CI", "225"),
    Country("Japan",              "JP", "81"),
    Country("Jordan",             "JO", "962"),
    Country("Kazakhstan",         "KZ", "7"),
    Country("Kenya",              "KE", "254"),
    Country("Kosovo",             "XK", "383"),
    Country("Kuwait",             "KW", "965"),
    Country("Latvia",             "LV", "371"),
    Country("Lebanon",            "LB", "961"),
    Country("Libya",              "LY", "218"),
    Country("Lithuania",          "LT", "370"),
    Country("Luxembourg",         "LU", "352"),
    Country("Malaysia",           "MY", "60"),
    Country("Mexico",             "MX", "52"),
    Country("Moldova",            "MD", "373"),
    Country("Morocco",            "MA", "212"),
    Country("Netherlands",        "NL", "31"),
    Country("New Zealand",        "NZ", "64"),
    Country("Nigeria",            "NG", "234"),
    Country("North Macedonia",    "MK", "389"),
    Country("Norway",             "NO", "47"),
    Country("Oman",               "OM", "968"),
    Country("Pakistan",           "PK", "92"),
    Country("Palestine",          "PS", "970"),
    Country("Peru",               "PE", "51"),
    Country("Philippines",        "PH", "63"),
    Country("Poland",             "PL", "48"),
    Country("Portugal",           "PT", "351"),
    Country("Qatar",              "QA", "974"),
    Country("Romania",            "RO", "40"),
    Country("Russia",             "RU", "7"),
    Country("Saudi Arabia",       "SA", "966"),
    Country("Serbia",             "RS", "381"),
    Country("Singapore",          "SG", "65"),
    Country("Slovakia",           "SK", "421"),
    Country("Slovenia",           "SI", "386"),
    Country("South Africa",       "ZA", "27"),
    Country("South Korea",        "KR", "82"),
    Country("Spain",              "ES", "34"),
    Country("Sri Lanka",          "LK", "94"),
    Country("Sudan",              "SD", "249"),
    Country("Sweden",             "SE", "46"),
    Country("Switzerland",        "CH", "41"),
    Country("Syria",              "SY", "963"),
    Country("Taiwan",             "TW", "886"),
    Country("Tanzania",           "TZ", "255"),
    Country("Thailand",           "TH", "66"),
    Country("Tunisia",            "TN", "216"),
    Country("Turkey",             "TR", "90"),
    Country("Ukraine",            "UA", "380"),
    Country("United Arab Emirates","AE","971"),
    Country("United Kingdom",     "GB", "44"),
    Country("United States",      "US", "1"),
    Country("Uruguay",            "UY", "598"),
    Country("Uzbekistan",         "UZ", "998"),
    Country("Venezuela",          "VE", "58"),
    Country("Vietnam",            "VN", "84"),
    Country("Yemen",              "YE", "967"),
    Country("Zimbabwe",           "ZW", "263"),
).sortedBy { it.name }

/**
 * Best-effort detection of the user's country using SIM/network, locale,
 * or time zone before falling back to a fixed default.
 */
fun detectDeviceCountry(context: Context? = null): Country {
    // The SIM country is tried first and the network country second. Each is trimmed and
    // upper-cased, and it is kept only if it is exactly two characters. A null context, a service
    // that is not a TelephonyManager, or blank values all leave code null. Any exception thrown
    // here also yields null, so detection simply moves on to the locale.
    var code: String? =
        try {
            // With a null context the safe call makes tm null, and both SIM and network lookups
            // produce null without touching telephony.
            val tm = context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            (tm?.simCountryIso?.trim()?.uppercase()).takeUnless { it.isNullOrBlank() || it.length != 2 }
                ?: (tm?.networkCountryIso?.trim()?.uppercase()).takeUnless { it.isNullOrBlank() || it.length != 2 }
        } catch (_: Exception) {
            null
        }

    // Locale fallback; a locale with no country gives an empty string, which fails the length
    // check and leaves code unset.
    if (code.isNullOrBlank()) {
        try {
            // Upper-casing keeps this result comparable with the telephony branch, although the
            // final lookup ignores case anyway.
            val lc = Locale.getDefault().country.trim().uppercase()
            if (lc.length == 2) code = lc
        } catch (_: Exception) {
        }
    }

    // A missing or US result is refined from the time zone when it gives a hint.
    if (code.isNullOrBlank() || code == "US") {
        try {
            // The zone ID is lower-cased before substring matching, so "Europe/Istanbul" becomes
            // "europe/istanbul" and matches "istanbul".
            val tz = TimeZone.getDefault().id.lowercase()
            // The first matching branch wins. A SIM reporting "US" on a device set to
            // "Europe/Berlin" ends up as "DE", while "America/New_York" matches nothing and leaves
            // "US" unchanged. Zones not listed leave code as it was, including null.
            val tzGuess =
                when {
                    tz.contains("istanbul") || tz.contains("turkey") -> "TR"
                    tz.contains("berlin") || tz.contains("germany") -> "DE"
                    tz.contains("london") || tz.contains("great_britain") -> "GB"
                    tz.contains("paris") || tz.contains("france") -> "FR"
                    tz.contains("amsterdam") -> "NL"
                    tz.contains("tokyo") -> "JP"
                    tz.contains("seoul") -> "KR"
                    tz.contains("baku") -> "AZ"
                    tz.contains("athens") -> "GR"
                    tz.contains("rome") -> "IT"
                    tz.contains("madrid") -> "ES"
                    tz.contains("moscow") -> "RU"
                    tz.contains("dubai") -> "AE"
                    tz.contains("riyadh") -> "SA"
                    tz.contains("cairo") -> "EG"
                    else -> null
                }
            // Only a successful match overwrites code, so an unmatched zone never erases an
            // earlier result.
            if (tzGuess != null) code = tzGuess
        } catch (_: Exception) {
        }
    }

    // A two-letter code that is not in allCountries finds no entry here and falls through to the
    // default below.
    if (!code.isNullOrBlank()) {
        allCountries.firstOrNull { it.isoCode.equals(code, ignoreCase = true) }?.let {
            return it
        }
    }
    // The default is Turkey, then the United States. first() throws NoSuchElementException if
    // neither entry exists, but both are present in allCountries.
    return allCountries.firstOrNull { it.isoCode == "TR" }
        ?: allCountries.first { it.isoCode == "US" }
}

// ── Inline phone input (flag + dial code + local digits) ─────────────────────
@Composable
fun PhoneInputWithCountryPicker(
    localNumber: String,
    onLocalNumberChange: (String) -> Unit,
    selectedCountry: Country,
    onCountrySelect: (Country) -> Unit,
    /** When true, the country picker and the number field are disabled. */
    readOnly: Boolean = false,
    /** Called when the keyboard's Done action is tapped. */
    onDone: () -> Unit = {},
) {
    // Only sheet visibility lives here; the number and the country are hoisted to the caller. The
    // sheet state is remembered at this level so it outlives each opening of the sheet.
    // skipPartiallyExpanded makes the sheet open straight to full height.
    var showSheet by remember { mutableStateOf(false) }
    // Passed down to CountryPickerBottomSheet, which gives it to ModalBottomSheet.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The left box opens the sheet, and its clickable is disabled when readOnly. The text field
    // passes only digit characters to onLocalNumberChange: typing "+90 555-12" reports "9055512".
    // The field always shows the caller's localNumber, so nothing changes on screen unless the
    // caller stores the filtered value.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Flag + dial code button
        Box(
            modifier = Modifier
                .height(56.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White.copy(alpha = 0.05f))
                .clickable(enabled = !readOnly) { showSheet = true }
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The button shows the selected country's flag and displayCode, followed by a small
            // chevron.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                // The flag is drawn as text at a fixed 22 sp, independent of the theme typography.
                Text(selectedCountry.flag, fontSize = 22.sp)
                Text(
                    selectedCountry.displayCode,
                    color      = Color.White,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                    style      = MaterialTheme.typography.bodyMedium,
                )
                // The chevron carries the button's content description, since the box itself has
                // no label.
                Icon(
                    TablerIcons.ChevronDown,
                    contentDescription = "Choose country",
                    modifier = Modifier.size(14.dp),
                    tint     = NowGray400,
                )
            }
        }

        // Local number
        OutlinedTextField(
            value         = localNumber,
            onValueChange = { onLocalNumberChange(it.filter { c -> c.isDigit() }) },
            modifier      = Modifier.weight(1f),
            enabled       = !readOnly,
            placeholder   = { Text(text = "Phone number", color = Color.White.copy(alpha = 0.25f)) },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            singleLine    = true,
            shape         = RoundedCornerShape(16.dp),
            colors        = OutlinedTextFieldDefaults.colors(
                focusedTextColor            = Color.White,
                unfocusedTextColor          = Color.White,
                focusedContainerColor       = Color.White.copy(alpha = 0.05f),
                unfocusedContainerColor     = Color.Transparent,
                cursorColor                 = Color.White,
                focusedBorderColor          = Color.White.copy(alpha = 0.8f),
                unfocusedBorderColor        = Color.White.copy(alpha = 0.15f),
            ),
        )
    }

    // The sheet is composed only while showSheet is true, and removing it from composition is what
    // closes it. On a pick, the caller is told first and the flag is cleared afterwards. A dismiss
    // only clears the flag, so the previous selection stays.
    if (showSheet) {
        CountryPickerBottomSheet(
            sheetState       = sheetState,
            currentCountry   = selectedCountry,
            onCountrySelected = { country ->
                onCountrySelect(country)
                showSheet = false
            },
            onDismiss        = { showSheet = false },
        )
    }
}

// ── Bottom sheet ──────────────────────────────────────────────────────────────
@Composable
fun CountryPickerBottomSheet(
    sheetState: SheetState,
    currentCountry: Country,
    onCountrySelected: (Country) -> Unit,
    onDismiss: () -> Unit,
) {
    // The query is remembered inside the sheet, which leaves composition on every close, so each
    // opening starts with an empty search.
    var query by remember { mutableStateOf("") }
    // The list is recomputed only when query changes, and a blank query shows the full list. Name
    // and ISO code match case-insensitively, while the dial code is a plain substring match. A
    // query of "9" matches Afghanistan ("93") and Turkey ("90"). A query of "+90" matches no dial
    // code, because these strings carry no plus sign.
    val filtered = remember(query) {
        if (query.isBlank()) allCountries
        else allCountries.filter {
            // A country is kept if any of the three fields contains the query; the query is used
            // untrimmed.
            it.name.contains(query, ignoreCase = true) ||
                it.dialCode.contains(query)             ||
                it.isoCode.contains(query, ignoreCase = true)
        }
    }

    // onDismissRequest fires when the user swipes the sheet down or taps outside it, which leads
    // to PhoneInputWithCountryPicker hiding the sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState       = sheetState,
        containerColor   = NowSurface,
        dragHandle       = {
            // A 36×4 dp bar whose 2 dp corner radius is half its height, so both ends are fully
            // rounded.
            Box(
                modifier = Modifier.padding(top = 12.dp, bottom = 8.dp)
                    .size(width = 36.dp, height = 4.dp)
                    .clip(shape = RoundedCornerShape(2.dp))
                    .background(color = NowGray700)
            )
        },
    ) {
        // navigationBarsPadding keeps the end of the list clear of the system navigation bar.
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding()) {
            // The title is static text above the search field and does not scroll with the list.
            Text(
                text       = "Select Country",
                modifier   = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                color      = Color.White,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                style      = MaterialTheme.typography.titleLarge,
            )

            // Search
            OutlinedTextField(
                value         = query,
                onValueChange = { query = it },
                modifier      = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 8.dp),
                placeholder   = { Text(text = "Search country or code…", color = NowGray500) },
                leadingIcon   = {
                    Icon(
                        imageVector = TablerIcons.Search,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = NowGray500
                    )
                },
                singleLine    = true,
                shape         = RoundedCornerShape(12.dp),
                colors        = OutlinedTextFieldDefaults.colors(
                    focusedTextColor        = Color.White,
                    unfocusedTextColor      = Color.White,
                    focusedContainerColor   = NowSurfaceVariant,
                    unfocusedContainerColor = NowSurfaceVariant,
                    cursorColor             = Color.White,
                    focusedBorderColor      = Color.White.copy(alpha = 0.3f),
                    unfocusedBorderColor    = Color.White.copy(alpha = 0.1f),
                ),
            )

            // Only visible rows are composed, so the full list costs little to show. The bottom
            // content padding leaves space after the last row.
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(bottom = 16.dp),
            ) {
                // Each key joins isoCode and dialCode, for example "CA_1" and "US_1". Keys stay
                // distinct even though dial codes repeat, and LazyColumn rejects duplicate keys.
                // Stable keys also let rows keep their identity as filtering changes the list.
                items(filtered, key = {
                    "${it.isoCode}_${it.dialCode}"
                }) { country ->
                    val isSelected = country.isoCode == currentCountry.isoCode &&
                        country.dialCode == currentCountry.dialCode
                    // Tapping anywhere on the row selects that country. The selected row gets a
                    // faint white background drawn inside the click area.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onCountrySelected(country) }
                            .background(
                                if (isSelected) Color.White.copy(alpha = 0.06f)
                                else Color.Transparent
                            )
                            .padding(horizontal = 20.dp, vertical = 14.dp),
                        verticalAlignment     = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // The flag is drawn as text at 24 sp, slightly larger than in the input
                        // button.
                        Text(country.flag, fontSize = 24.sp)
                        // weight(1f) lets the name take the leftover width, pushing the dial code
                        // to the right edge. The selected row is shown in white semibold, and
                        // other rows in gray at normal weight.
                        Text(
                            text       = country.name,
                            modifier   = Modifier.weight(1f),
                            color      = if (isSelected) Color.White else NowGray200,
                            fontWeight = if (isSelected)
                                androidx.compose.ui.text.font.FontWeight.SemiBold
                            else androidx.compose.ui.text.font.FontWeight.Normal,
                            style      = MaterialTheme.typography.bodyLarge,
                        )
                        // The dial code is shown in gray medium weight whether or not the row is
                        // selected.
                        Text(
                            text       = country.displayCode,
                            color      = NowGray400,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                            style      = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}
