/*
 * Draws a fixed-height white bar of tappable tab items and marks one or more of them as selected,
 * in one of two modes. When onTabSelected is supplied, selection comes from the currentRoute
 * string and taps go to that callback. Otherwise selection comes from the NavHostController's
 * observed back stack and taps call navigate. Every tap first tries to hide the keyboard through
 * KeyboardUtils and only then switches tabs. Being selected changes the item's icon resource and
 * tint, and its label's color and weight.
 */
package com.telmelio.ai.ui.navigation

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.telmelio.ai.utils.KeyboardUtils

/**
 * BottomNavigation Component
 * Reusable bottom navigation bar with customizable items
 * Supports both navigation-based and state-based tab switching
 */
@Composable
fun BottomNavigation(
    navController: NavHostController,
    items: List<NavigationItem>,
    currentRoute: String = "",
    onTabSelected: ((String) -> Unit)? = null // Optional callback for state-based tab switching
) {
    // The mode depends only on whether a callback was passed: in state mode currentRoute drives
    // selection, and in navigation mode currentRoute is ignored.
    val useStateBasedNavigation = onTabSelected != null
    val currentDestination: NavDestination? = if (useStateBasedNavigation) {
        null
    } else {
        // Reading the back stack entry as state makes this composable recompose whenever
        // navigation changes the current destination, so the highlight follows navigation.
        navController.currentBackStackEntryAsState().value?.destination
    }
    
    // Get context for keyboard utils
    val context = LocalContext.current
    // The safe cast gives null when the context is not an Activity, and that null is passed on to
    // KeyboardUtils as is.
    val activity = context as? Activity
    
    // Get navigation bar insets
    val navBarInsets = WindowInsets.navigationBars
    val bottomPadding = navBarInsets.asPaddingValues().calculateBottomPadding()
    
    // The bar is always 86dp tall; the row inside is inset 34dp on each side, and SpaceBetween
    // pins the first and last items to those insets with even gaps between them.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(86.dp)
            .background(Color.White)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 34.dp)
                .padding(top = 8.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
        
        items.forEach { item ->
            // For state-based navigation, check if route starts with item route
            // This handles cases like "blogs" matching "blogs/123"
            val isSelected = if (useStateBasedNavigation) {
                // Prefix match, so currentRoute "blogs/123" selects the "blogs" item; with the
                // default empty currentRoute, only an item whose route is empty is selected, and
                // routes that are prefixes of each other can both be selected.
                currentRoute.startsWith(item.route)
            } else {
                // For navigation-based approach
                currentDestination?.hierarchy?.any { destination ->
                    destination.route?.startsWith(item.route) == true
                } == true
            }
            
            // Each item keeps its own remembered interaction source, keyed by its position in the
            // list; together with indication = null, this gives clicks no ripple.
            val interactionSource = remember { MutableInteractionSource() }
            
            Column(
                modifier = Modifier
                    .width(58.dp)
                    .height(56.dp)
                    .clickable(
                        indication = null,
                        interactionSource = interactionSource
                    ) {
                        android.util.Log.d("flutterwscreen", "BottomNavigation - Item clicked: ${item.route}")
                        // Hide keyboard if visible
                        try {
                            // The try/catch means a failure while hiding the keyboard is only
                            // logged as a warning, and the tab switch below still runs.
                            KeyboardUtils.hideKeyboardIfVisible(activity)
                            android.util.Log.d("flutterwscreen", "BottomNavigation - Keyboard hide check completed on item click")
                        } catch (e: Exception) {
                            android.util.Log.w("flutterwscreen", "BottomNavigation - Failed to check/hide keyboard: ${e.message}")
                        }
                        
                        if (useStateBasedNavigation) {
                            // State-based tab switching
                            android.util.Log.d("flutterwscreen", "BottomNavigation - Using state mode, calling onTabSelected with: ${item.route}")
                            // In this branch the callback is non-null, because state mode is
                            // chosen only when it was supplied.
                            onTabSelected?.invoke(item.route)
                        } else {
                            // Navigation-based approach
                            android.util.Log.d("flutterwscreen", "BottomNavigation - Using navigation mode, navigating to: ${item.route}")
                            // launchSingleTop stops a second copy of the destination from being
                            // pushed when it is already on top, and restoreState brings back any
                            // state previously saved for this route.
                            navController.navigate(item.route) {
                                launchSingleTop = true
                                restoreState = true
                            }
                        }
                    },
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Icon Container
                Box(
                    modifier = Modifier
                        .size(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // When selected, Color.Unspecified draws the active icon in its own colors;
                    // otherwise the inactive icon is tinted with one fixed color, the same one
                    // used for the unselected label.
                    Icon(
                        painter = painterResource(
                            id = if (isSelected) item.activeIcon else item.inactiveIcon
                        ),
                        contentDescription = item.title,
                        modifier = Modifier.size(23.dp),
                        tint = if (isSelected) Color.Unspecified else Color(0xFFABAFB7)
                    )
                }
                
                // Label
                Text(
                    text = item.title,
                    modifier = Modifier.fillMaxWidth(),
                    style = TextStyle(
                        color = if (isSelected) Color.Black else Color(0xFFABAFB7),
                        fontSize = 11.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        letterSpacing = 0.sp
                    )
                )
            }
        }
        }
    }
}
