/*
 * Turns the code and state route arguments into a callback URI for DataConnectorListScreen and
 * passes it on only until the screen reports it handled. A saveable flag holds that report, so
 * later recompositions pass null instead of the same URI again.
 */
package com.telmelio.ai.ui.navigation

import android.net.Uri
import android.util.Log

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.NavBackStackEntry

import com.telmelio.ai.ui.screens.DataConnectorListScreen

/**
 * 数据连接器列表页面
 */
object DataConnectorListScreenContent {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // 从 backStackEntry 中获取 OAuth 回调参数
        val oauthCode = backStackEntry.arguments?.getString("code")
        // Both values are null when the entry has no arguments bundle or lacks the key; only a
        // missing code suppresses the URI.
        val oauthState = backStackEntry.arguments?.getString("state")
        
        // 标记是否已经处理过回调
        val callbackReceived = rememberSaveable { mutableStateOf(false) }
        
        // Logs only whether a code is present, never its value, while the state is logged as
        // given.
        Log.i("AppBottomNavigation", "Received OAuth callback - code present: ${oauthCode != null}, state: $oauthState")
        
        // 如果收到了 OAuth 回调参数，直接构建 URI 并传递给页面
        val oauthCallbackUri = if (oauthCode != null && !callbackReceived.value) {
            // Rebuilds the query from the decoded arguments, each encoded again, e.g. code a+b with
            // state xyz yields code=a%2Bb&state=xyz; a missing state is left out.
            Uri.parse("pinaidemo://oauth2callback").buildUpon().appendQueryParameter("code", oauthCode)
                .apply { oauthState?.let { appendQueryParameter("state", it) } }.build()
        } else {
            // Null also follows once onCallbackHandled has set the flag, even though the arguments
            // still hold the code.
            null
        }
        
        // 调用 composable 函数
        DataConnectorListScreen(
            oauthCallbackUri = oauthCallbackUri,
            onCallbackHandled = {
                // 标记回调已被处理，避免重复处理
                callbackReceived.value = true
            }
        )
    }
}
