/*
 * Names each screen the app's navigation state can point to.
 */
package com.taldenix.cqnvoy

enum class AppDestination {
    WELCOME,
    AUTH_LOGIN,
    AUTH_REGISTER,
    HUB_CREATE,
    HUB_JOIN,
    ACTIVE_CONVOY,
    SETTINGS,
    TRIP_REPLAY,
    TRIP_ARCHIVE
}
