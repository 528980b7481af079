/*
 * Lists the two modes the hub offers: create or join.
 */
package com.taldenix.cqnvoy.ui.screens.hub

enum class HubMode { CREATE, JOIN }
