// Stand-in for MapLibre's Android SDK: a renderer built on native Android libraries that cannot
// load here. getInstance only records the context, as the app's start calls it.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext).also { instance = it }
    }
}
