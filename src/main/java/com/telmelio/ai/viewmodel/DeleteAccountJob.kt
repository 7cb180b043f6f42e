/*
 * Asks the server to delete the account with an empty POST body. On success it marks the UI state
 * as deleted, removes the stored login tokens and reopens the login screen. On failure it clears
 * the loading flag and shows the error. Either way the raw Result is returned.
 */
package com.telmelio.ai.viewmodel

import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.google.gson.JsonObject
import com.telmelio.ai.ui.login.LoginActivity
import com.telmelio.ai.utils.MMKVManager
import kotlinx.coroutines.flow.update

private suspend fun MeViewModel.deleteAccountJob(): Result<JsonObject> {
    val result = okHttpUtil.post(
        endpoint = "/passport/delete/account",
        body = emptyMap<String, Any>()
    )
    if (result.isSuccess) {
        Log.d("MeViewModel", "Account deletion successful: ${result.getOrNull()}")
        _uiState.update {
            it.copy(
                isAccountDeletionLoading = false,
                isAccountDeleted = true
            )
        }
        Toast.makeText(application, "Your account has been successfully deleted", Toast.LENGTH_SHORT)
            .show()
        // Removes the access token and both stored login tokens of the deleted account.
        MMKVManager.removeVallanixAccessToken()
        MMKVManager.removeKV(
            "login_privy_token"
        )
        MMKVManager.removeKV(
            "login_privy_refreshToken"
        )
        val intent = Intent(application, LoginActivity::class.java).apply {
            // Starting an activity from a non-activity context needs NEW_TASK, and CLEAR_TASK
            // removes the existing back stack.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        application.startActivity(intent)
    }
    // A Result holds either a value or an exception, so only one of the two branches runs.
    result.exceptionOrNull()?.let { exception ->
        Log.e("MeViewModel", "Failed to delete account: ${exception.message}")
        _uiState.update { it.copy(isAccountDeletionLoading = false, isAccountDeleted = false) }
        Toast.makeText(application, "Failed to delete account: ${exception.message}", Toast.LENGTH_SHORT).show()
    }
    return result
}
