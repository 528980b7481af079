package com.taldenix.cqnvoy.ui.screens.convoy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.taldenix.cqnvoy.core.localization.LocalLocalization
import com.taldenix.cqnvoy.data.repository.ConvoyRepository
import com.taldenix.cqnvoy.domain.model.Convoy
import com.taldenix.cqnvoy.ui.screens.tabs.ChatTab
import com.taldenix.cqnvoy.ui.screens.tabs.MapTab
import com.taldenix.cqnvoy.ui.screens.tabs.PeopleTab
import com.taldenix.cqnvoy.ui.screens.tabs.SettingsTab
import com.taldenix.cqnvoy.ui.theme.NowAccent
import com.taldenix.cqnvoy.ui.theme.NowBlack
import com.taldenix.cqnvoy.ui.theme.NowGray500
import com.taldenix.cqnvoy.ui.theme.NowGray800
import com.taldenix.cqnvoy.ui.theme.NowSurface

/**
 * The convoy while it runs: the map, people, chat and settings tabs, with the chat's unread count
 * on its tab.
 */
@Composable
fun ActiveConvoyScreen(convoy: Convoy, onLeave: () -> Unit) {
    val strings = LocalLocalization.current.strings
    var selectedTab by remember { mutableStateOf(ConvoyNavTab.MAP) }
    val unread by ConvoyRepository.unreadChatCount.collectAsState()

    Column(modifier = Modifier.fillMaxSize().background(NowBlack)) {
        Box(modifier = Modifier.weight(1f).fillMaxWidth().statusBarsPadding()) {
            when (selectedTab) {
                ConvoyNavTab.MAP -> MapTab(convoy)
                ConvoyNavTab.PEOPLE -> PeopleTab(convoy)
                ConvoyNavTab.CHAT -> ChatTab(convoy)
                ConvoyNavTab.SETTINGS -> SettingsTab(
                    activeConvoy = convoy,
                    onLeaveConvoy = onLeave,
                    onBack = { selectedTab = ConvoyNavTab.MAP }
                )
            }
        }
        NavigationBar(containerColor = NowSurface, modifier = Modifier.navigationBarsPadding()) {
            ConvoyNavTab.entries.forEach { tab ->
                val label = when (tab) {
                    ConvoyNavTab.MAP -> strings.tabMap
                    ConvoyNavTab.PEOPLE -> strings.tabPeople
                    ConvoyNavTab.CHAT -> strings.tabChat
                    ConvoyNavTab.SETTINGS -> strings.tabSettings
                }
                NavigationBarItem(
                    selected = selectedTab == tab,
                    onClick = { selectedTab = tab },
                    icon = {
                        BadgedBox(badge = {
                            if (tab == ConvoyNavTab.CHAT && unread > 0) Badge { Text("$unread") }
                        }) { Icon(tab.icon, contentDescription = null) }
                    },
                    label = { Text(label) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = NowBlack,
                        selectedTextColor = NowAccent,
                        indicatorColor = NowAccent,
                        unselectedIconColor = NowGray500,
                        unselectedTextColor = NowGray500
                    )
                )
            }
        }
    }
}
