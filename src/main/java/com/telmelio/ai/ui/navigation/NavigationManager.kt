/*
 * Wraps a nullable NavHostController and an optional callback, both supplied through setters
 * before use, so every navigation call quietly does nothing (or only logs) while the controller is
 * unset. The main entry, navigate, drops the request unless the top entry is RESUMED, waits 50 ms
 * if there is no current destination, and then hands off to safeNavigate. safeNavigate chooses the
 * back stack policy: main tab routes pop down to the graph start with saved state, and other
 * routes push over the current page. Failures are caught, logged and retried as a plain single-top
 * navigate. The remaining helpers apply fixed popUpTo rules directly, without the lifecycle or
 * duplicate checks.
 */
package com.telmelio.ai.ui.navigation

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.navigation.NavHostController

class NavigationManager {
    /**
     * Stays null until setNavController is called; each method tests it on every call, so a later
     * set or reset takes effect at once.
     */
    private var navController: NavHostController? = null
    /**
     * Run only by showAppKit; if it is unset, showAppKit does nothing.
     */
    private var openAppKit: (() -> Unit)? = null

    fun getNavController(): NavHostController? = navController

    fun setNavController(navController: NavHostController?) {
        this.navController = navController
    }

    /**
     * 获取设置的 openAppKit 回调
     */
    fun getOpenAppKit(): (() -> Unit)? = openAppKit

    /**
     * 设置 openAppKit 回调
     * @param openAppKit 由 showAppKit 调用的回调
     */
    fun setOpenAppKit(openAppKit: (() -> Unit)?) {
        this.openAppKit = openAppKit
    }

    fun navigateUp() {
        try {
            navController?.let { controller ->
                val currentEntry = controller.currentBackStackEntry
                val previousEntry = controller.previousBackStackEntry
                
                // Check if we can navigate up
                if (currentEntry != null && previousEntry != null) {
                    val result = controller.navigateUp()
                    Log.d("NavigationManager", "NavigateUp result: $result")
                    if (!result) {
                        Log.w("NavigationManager", "NavigateUp returned false - unable to navigate up")
                    }
                } else {
                    Log.w("NavigationManager", "Cannot navigate up - no previous back stack entry")
                }
            } ?: run {
                Log.e("NavigationManager", "NavController is null, cannot navigate up")
            }
        } catch (e: Exception) {
            Log.e("NavigationManager", "NavigateUp error: ${e.message}", e)
        }
    }

    fun popBackStack() {
        navController?.popBackStack()
    }

    /**
     * True only when an entry sits below the current one, that is, when the stack holds at least
     * two entries.
     */
    fun canGoBack(): Boolean {
        return navController?.previousBackStackEntry != null
    }

    fun navigate(route: String) {
        try {
            val controller = navController ?: run {
                Log.e("NavigationManager", "NavController is null, cannot navigate to: $route")
                return
            }
            
            // 检查生命周期状态，避免在错误的状态下导航
            val lifecycleState = controller.currentBackStackEntry?.lifecycle?.currentState
            // A null entry yields a null state, which is not RESUMED, so calls made on an empty
            // stack or during a transition are dropped and never retried.
            if (lifecycleState != androidx.lifecycle.Lifecycle.State.RESUMED) {
                Log.w("NavigationManager", "Navigation attempted while not in RESUMED state. Ignoring.")
                return
            }
            
            // 检查 currentDestination 是否可用
            val currentDest = controller.currentDestination
            if (currentDest == null) {
                Log.w("NavigationManager", "NavController currentDestination is null, attempting delayed navigation")
                // 延迟执行导航，等待 NavController 就绪
                Handler(Looper.getMainLooper()).postDelayed({
                    safeNavigate(controller, route)
                }, 50)
                return
            }
            
            safeNavigate(controller, route)
        } catch (e: Exception) {
            Log.e("NavigationManager", "Navigation error: ${e.message}", e)
            // 如果导航失败，尝试简单导航作为后备方案
            try {
                navController?.navigate(route) {
                    launchSingleTop = true
                }
            } catch (e2: Exception) {
                Log.e("NavigationManager", "Fallback navigation also failed: ${e2.message}", e2)
            }
        }
    }
    
    private fun safeNavigate(controller: NavHostController, route: String) {
        try {
            // The destination's route pattern is compared literally with the requested string, so
            // navigate("myai") while on "myai" does nothing.
            val currentRoute = controller.currentDestination?.route
            Log.d("NavigationManager", "Navigating from '$currentRoute' to '$route'")
            
            // 检查当前路由，避免重复导航
            if (currentRoute == route) {
                Log.d("NavigationManager", "Already at route '$route', skipping navigation")
                return
            }
            
            // 检查是否是主Tab导航（这些需要特殊处理）
            val mainTabRoutes = setOf("aiapp", "askai", "myai", "input", "me")
            val isMainTabNavigation = mainTabRoutes.contains(route)
            
            if (isMainTabNavigation) {
                // 导航到主Tab时，清除整个navigation stack
                Log.d("NavigationManager", "Navigating to main tab '$route', clearing navigation stack")
                controller.navigate(route) {
                    // 弹出到图表的起始destination，清除整个栈
                    popUpTo(controller.graph.startDestinationId) {
                        saveState = true
                    }
                    launchSingleTop = true
                    // Brings back state saved for this route by an earlier tab switch, if any.
                    restoreState = true
                }
            } else {
                // 对于非主Tab的导航
                controller.navigate(route) {
                    launchSingleTop = true
                    restoreState = true
                    
                    // 当前route不为空，且当前和目标都不是 data connector 列表页面
                    if (currentRoute != null && 
                        !currentRoute.startsWith("myai_data_connector_list") &&
                        !route.startsWith("myai_data_connector_list")) {
                        popUpTo(currentRoute) {
                            saveState = true
                            inclusive = false
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("NavigationManager", "SafeNavigate failed: ${e.message}", e)
            // 降级到简单导航
            controller.navigate(route) {
                launchSingleTop = true
            }
        }
    }

    fun navigateAndPopUp(route: String, popUp: String) {
        navController?.navigate(route) {
            // Removes entries down to and including popUp before pushing route, with no lifecycle
            // check and no exception handling.
            popUpTo(popUp) { inclusive = true }
        }
    }

    fun clearBackStackAndNavigate(route: String) {
        navController?.navigate(route) {
            // Same pop as navigateAndClearStack, but without launchSingleTop and without catching
            // errors.
            popUpTo(0) { inclusive = true }
        }
    }
    fun showAppKit(){
        openAppKit?.invoke()
    }
    
    /**
     * 导航到指定路由，并清除所有返回栈
     * 
     * @param route 目标路由
     */
    fun navigateAndClearStack(route: String) {
        try {
            navController?.navigate(route) {
                // 清除整个返回栈，包括起始页面
                popUpTo(0) { inclusive = true }
                launchSingleTop = true
            }
        } catch (e: Exception) {
            Log.e("NavigationManager", "NavigateAndClearStack error: ${e.message}", e)
        }
    }
    
    /**
     * 先清空返回栈并导航到父级页面，再导航到子级页面，
     * 这样返回按钮会回到父级页面
     * 
     * @param parentRoute 父级页面路由
     * @param childRoute 子级页面路由
     */
    fun navigateWithParent(parentRoute: String, childRoute: String) {
        try {
            navController?.let { controller ->
                // 1. 清除所有返回栈，然后只保留父级页面
                controller.navigate(parentRoute) {
                    popUpTo(0) { inclusive = true }
                    launchSingleTop = true
                }
                
                // 2. 然后导航到子级页面，这样返回按钮会回到父级页面
                controller.navigate(childRoute) {
                    launchSingleTop = true
                }
            }
        } catch (e: Exception) {
            Log.e("NavigationManager", "NavigateWithParent error: ${e.message}", e)
        }
    }
}
