package com.taldenix.cqnvoy.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.taldenix.cqnvoy.MainActivity
import com.taldenix.cqnvoy.data.repository.ConvoyRepository

/**
 * Keeps the convoy live while the app is in the background: a foreground service with its
 * notification that hands every location fix to the repository, and shows incoming chat messages
 * as notifications.
 */
class ConvoyTrackingService : Service() {
    private lateinit var locationClient: FusedLocationProviderClient

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation?.let {
                // Fix speeds are m/s; the repository keeps km/h.
                ConvoyRepository.updateMyLocation(it.latitude, it.longitude, it.bearing, it.speed * 3.6f)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        locationClient = LocationServices.getFusedLocationProviderClient(this)
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL_TRACKING, "Live convoy", NotificationManager.IMPORTANCE_LOW))
        manager.createNotificationChannel(NotificationChannel(CHANNEL_CHAT, "Chat messages", NotificationManager.IMPORTANCE_HIGH))
        ConvoyRepository.onIncomingChatMessageNotification = { message ->
            if (canNotify()) {
                manager.notify(message.id.hashCode(), NotificationCompat.Builder(this, CHANNEL_CHAT)
                    .setSmallIcon(android.R.drawable.sym_action_chat)
                    .setContentTitle(message.senderName)
                    .setContentText(message.text.ifBlank { "📷" })
                    .setContentIntent(openAppIntent())
                    .setAutoCancel(true)
                    .build())
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val code = intent?.getStringExtra(EXTRA_CONVOY_CODE).orEmpty()
        val notification = NotificationCompat.Builder(this, CHANNEL_TRACKING)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Cqnvoy live")
            .setContentText("Sharing your position with convoy $code")
            .setContentIntent(openAppIntent())
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        try {
            locationClient.requestLocationUpdates(
                LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L).build(),
                locationCallback,
                Looper.getMainLooper()
            )
        } catch (e: SecurityException) {
            // Without location permission the service runs without fixes.
            e.printStackTrace()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        locationClient.removeLocationUpdates(locationCallback)
        ConvoyRepository.onIncomingChatMessageNotification = null
        super.onDestroy()
    }

    private fun canNotify() = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private fun openAppIntent() = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
    )

    companion object {
        private const val EXTRA_CONVOY_CODE = "convoy_code"
        private const val CHANNEL_TRACKING = "convoy_tracking"
        private const val CHANNEL_CHAT = "convoy_chat"
        private const val NOTIFICATION_ID = 4107

        fun start(context: Context, convoyCode: String) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, ConvoyTrackingService::class.java).putExtra(EXTRA_CONVOY_CODE, convoyCode)
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ConvoyTrackingService::class.java))
        }
    }
}
