/*
 * Lets a Compose DisposableEffect unregister a broadcast receiver from the given context when the
 * effect is disposed.
 */
package com.telmelio.ai.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log
import androidx.compose.runtime.DisposableEffectResult

class BalanceVisibilityReceiverDisposable(private val context: Context, private val balanceVisibilityReceiver: BroadcastReceiver) : DisposableEffectResult {
    override fun dispose() {
        // 取消注册广播接收器
        try {
            context.unregisterReceiver(balanceVisibilityReceiver)
        } catch (e: Exception) {
            Log.w("MeScreen", "Failed to unregister balance visibility receiver: ${e.message}")
        }
    }
}
