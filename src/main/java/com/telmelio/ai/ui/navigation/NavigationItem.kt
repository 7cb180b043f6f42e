/*
 * Defines the fixed set of menu destinations, each object pairing a navigation route with a
 * display title and two drawable resource ids, one for the selected look and one for the
 * unselected look.
 */
package com.telmelio.ai.ui.navigation

import com.telmelio.ai.R

sealed class NavigationItem(
    val route: String,
    val title: String,
    val activeIcon: Int,
    val inactiveIcon: Int
) {
    /**
     * News and AIAPP both use the route "aiapp", so anything that matches on route alone treats
     * the two items as the same destination.
     */
    object News : NavigationItem(
        route = "aiapp",
        title = "News",
        activeIcon = R.drawable.menu_news_active,
        inactiveIcon = R.drawable.menu_news
    )
    
    object Input : NavigationItem(
        route = "input",
        title = "Input",
        activeIcon = R.drawable.menu_input_active,
        inactiveIcon = R.drawable.menu_input
    )
    
    object MyAI : NavigationItem(
        route = "myai",
        title = "Data PIN",
        activeIcon = R.drawable.menu_my_ai_active,
        inactiveIcon = R.drawable.menu_my_ai
    )
    
    object Me : NavigationItem(
        route = "me",
        title = "Me",
        activeIcon = R.drawable.menu_me_active,
        inactiveIcon = R.drawable.menu_me
    )
    
    object AIAPP : NavigationItem(
        route = "aiapp",
        title = "My AI",
        activeIcon = R.drawable.menu_aiapp_active,
        inactiveIcon = R.drawable.menu_aiapp
    )
    
    /**
     * The routes of Mining and Stake are not in NavigationManager's main tab set, so navigating to
     * them keeps the current page below rather than clearing the stack.
     */
    object Mining : NavigationItem(
        route = "me_mining",
        title = "Dashboard",
        activeIcon = R.drawable.menu_mining_active,
        inactiveIcon = R.drawable.menu_mining
    )
    
    object Stake : NavigationItem(
        route = "stake",
        title = "Stake",
        activeIcon = R.drawable.menu_stake_active,
        inactiveIcon = R.drawable.menu_stake
    )
    
    object AskAI : NavigationItem(
        route = "askai",
        title = "Ask",
        activeIcon = R.drawable.menu_askai_active,
        inactiveIcon = R.drawable.menu_askai
    )
}
