/*
 * Lists the four roles a convoy member can hold; ConvoyMember defaults to DRIVER.
 */
package com.taldenix.cqnvoy.domain.model

enum class ConvoyRole { LEADER, SWEEPER, SCOUT, DRIVER }
