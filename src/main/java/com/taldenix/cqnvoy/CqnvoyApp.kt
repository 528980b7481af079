package com.taldenix.cqnvoy

import android.app.Application
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import org.maplibre.android.MapLibre

/**
 * Initialises MapLibre and the convoy repository when the application starts.
 */
class CqnvoyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // MapLibre must be initialised before any map view is inflated; the repository follows
        // after it.
        MapLibre.getInstance(this)
        ConvoyRepository.initialize(this)
    }
}
