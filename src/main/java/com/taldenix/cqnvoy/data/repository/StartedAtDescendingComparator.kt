/*
 * Orders TripTelemetry items by startedAt, newest first, by comparing the second argument's value
 * against the first's.
 */
package com.taldenix.cqnvoy.data.repository

import com.taldenix.cqnvoy.domain.model.TripTelemetry

class StartedAtDescendingComparator<T> : Comparator<Any> {
        override fun compare(o1: Any?, o2: Any?): Int {
            val v1 = (o2 as TripTelemetry).startedAt
            val v2 = (o1 as TripTelemetry).startedAt
            return compareValues(v1, v2)
        }
    }
