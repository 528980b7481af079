/*
 * One coordinate on a route; both values default to 0.0.
 */
package com.taldenix.cqnvoy.domain.model

data class RoutePoint(val latitude: Double = 0.0, val longitude: Double = 0.0)
