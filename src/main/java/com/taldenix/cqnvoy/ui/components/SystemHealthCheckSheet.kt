package com.taldenix.cqnvoy.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taldenix.cqnvoy.core.health.SystemHealthState
import com.taldenix.cqnvoy.core.localization.LocalLocalization
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowError
import com.taldenix.cqnvoy.ui.theme.NowGray400
import com.taldenix.cqnvoy.ui.theme.NowSuccess
import com.taldenix.cqnvoy.ui.theme.NowSurface
import com.taldenix.cqnvoy.ui.theme.typography
import compose.icons.TablerIcons
import compose.icons.tablericons.Battery
import compose.icons.tablericons.Bell
import compose.icons.tablericons.CircleCheck
import compose.icons.tablericons.MapPin
import compose.icons.tablericons.CurrentLocation

/**
 * The system check: one row for each thing background tracking needs, with its action when it is
 * missing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SystemHealthCheckSheet(
    healthState: SystemHealthState,
    onDismiss: () -> Unit,
    onRequestPermission: () -> Unit,
    onRequestForegroundServicePermission: () -> Unit,
    onOpenBatterySettings: () -> Unit,
    onOpenAppSettings: () -> Unit
) {
    val strings = LocalLocalization.current.strings
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = NowSurface) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 32.dp)) {
            Text(strings.systemCheckTitle, color = NowAccent, style = typography.titleMedium.copy(fontWeight = FontWeight.Bold))
            Spacer(Modifier.height(6.dp))
            Text(
                if (healthState.isAllOptimal) strings.allOptimalTitle else strings.systemCheckDesc,
                color = NowGray400,
                style = typography.bodySmall
            )
            Spacer(Modifier.height(16.dp))
            HealthRow(TablerIcons.MapPin, strings.locationPermissionTitle, strings.locationPermissionDesc,
                healthState.locationGranted, strings.grantAction, onRequestPermission)
            HealthRow(TablerIcons.Bell, strings.notificationPermissionTitle, strings.notificationPermissionDesc,
                healthState.notificationsGranted, strings.grantAction, onRequestPermission)
            HealthRow(TablerIcons.CurrentLocation, strings.highAccuracyGps, strings.continuousGpsDesc,
                healthState.foregroundServiceGranted, strings.grantAction, onRequestForegroundServicePermission)
            HealthRow(TablerIcons.Battery, strings.batteryOptPermissionTitle, strings.batteryOptPermissionDesc,
                healthState.batteryOptimizationIgnored, strings.openSettingsAction, onOpenBatterySettings)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onOpenAppSettings) { Text(strings.appSettingsTitle, color = NowGray400) }
                TextButton(onClick = onDismiss) {
                    Text(if (healthState.isAllOptimal) strings.closeAction else strings.continueAnywayAction, color = NowAccent)
                }
            }
        }
    }
}

@Composable
private fun HealthRow(icon: ImageVector, title: String, description: String, ok: Boolean, action: String, onAction: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(if (ok) TablerIcons.CircleCheck else icon, contentDescription = null, tint = if (ok) NowSuccess else NowError, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = NowAccent, style = typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
            Text(description, color = NowGray400, style = typography.bodySmall)
        }
        if (!ok) TextButton(onClick = onAction) { Text(action, color = NowAccent) }
    }
}
