/*
 * Draws a string as a grid of rounded squares inside a rounded, bordered box, with a car badge
 * over the center. The grid is encoded once for each data value, then painted cell by cell on a
 * Canvas. The badge and its icon are sized as fractions of the overall size.
 */
package com.taldenix.cqnvoy.core.qr

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowBlack
import com.taldenix.cqnvoy.ui.theme.NowGray800

import compose.icons.TablerIcons
import compose.icons.tablericons.Car

@Composable
fun QrCodeView(
    data: String,
    modifier: Modifier = Modifier,
    size: Dp = 220.dp,
    color: Color = NowAccent,
    backgroundColor: Color = NowBlack
) {
    // remember keys on data, so encoding runs again only when data changes. Any exception gives an
    // all-false 25x25 grid, which leaves only the background, border and badge visible.
    val matrix = remember(data) {
        try {
            QrCodeGenerator.encode(data)
        } catch (_: Exception) {
            // Fall back to a blank matrix when encoding fails.
            Array(25) { BooleanArray(25) }
        }
    }
    // Padding comes after clip, background and border, so the 14dp inset lies inside the border.
    // At the default 220dp, the Canvas gets about 192dp square.
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(16.dp))
            .background(backgroundColor)
            .border(1.dp, NowGray800, RoundedCornerShape(16.dp))
            .padding(14.dp),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val modules = matrix.size
            // Returning early for an empty matrix avoids dividing the width by zero.
            if (modules == 0) return@Canvas
            // Cell size uses only the width and the row count, so rows are treated as square. For
            // example, 192 units over 25 modules gives 7.68 units per cell.
            val cell = this.size.width / modules
            for (row in 0 until modules) {
                for (col in 0 until modules) {
                    if (matrix[row][col]) {
                        // Each true module is drawn at 98% of its cell, which leaves a thin gap
                        // between neighbours, with corners rounded to 20% of the cell.
                        drawRoundRect(
                            color = color,
                            topLeft = Offset(col * cell, row * cell),
                            size = Size(cell * 0.98f, cell * 0.98f),
                            cornerRadius = CornerRadius(cell * 0.2f, cell * 0.2f)
                        )
                    }
                }
            }
        }
        // Car badge in the center.
        Surface(
            modifier = Modifier.size(size * 0.18f),
            shape = RoundedCornerShape(8.dp),
            color = NowBlack,
            border = BorderStroke(1.dp, NowGray800)
        ) {
            // The badge is 18% of size and the icon 10%, so 39.6dp and 22dp at the default 220dp.
            // The icon has no content description.
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = TablerIcons.Car,
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.1f),
                    tint = NowAccent
                )
            }
        }
    }
}
