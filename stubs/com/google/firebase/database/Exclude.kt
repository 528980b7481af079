// Stand-in for Firebase Realtime Database (not served, and a server): marks what setValue skips.
package com.google.firebase.database

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude
