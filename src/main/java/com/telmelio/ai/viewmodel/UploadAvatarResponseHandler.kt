/*
 * Turns an avatar upload HTTP response into state updates and callbacks. A successful response
 * with a body is parsed for avatar_url. That URL is stored in the view model state and in
 * UserInfoManager before onSuccess runs. Every other path clears isUploadingAvatar and calls
 * onError with a message.
 */
package com.telmelio.ai.viewmodel

import android.util.Log
import com.google.gson.JsonObject
import com.telmelio.ai.utils.UserInfoManager
import com.telmelio.ai.utils.safeGetString
import kotlinx.coroutines.flow.update
import okhttp3.Response

internal fun uploadAvatarResponseHandler(
    response: Response,
    responseBody: String?,
    model: MeViewModel,
    onSuccess: (String) -> Unit,
    onError: (String) -> Unit
) {
    if (response.isSuccessful && responseBody != null) {
        try {
            // The !! turns a null parse result into an exception, so that case ends up in the
            // catch below.
            val jsonResponse = model.gson.fromJson(responseBody, JsonObject::class.java)!!
            val avatarUrl = jsonResponse.safeGetString("avatar_url")
            
            if (avatarUrl.isNotEmpty()) {
                model._uiState.update { it.copy(isUploadingAvatar = false, uploadedAvatarUrl = avatarUrl) }
                // Also update the avatar URL in UserInfoManager
                UserInfoManager.updateAvatarUrl(avatarUrl)
                onSuccess(avatarUrl)
            } else {
                model._uiState.update { it.copy(isUploadingAvatar = false) }
                onError("Failed to get avatar URL from response")
            }
        } catch (e: Exception) {
            Log.e("MeViewModel", "Error parsing upload response", e)
            model._uiState.update { it.copy(isUploadingAvatar = false) }
            onError("Failed to parse server response")
        }
    } else {
        model._uiState.update { it.copy(isUploadingAvatar = false) }
        // Uses the server's detail field when it is present. If parsing fails, such as with a null
        // body, the message falls back to the HTTP code, for example "Upload failed: 500".
        val errorMessage = try {
            val jsonError = model.gson.fromJson(responseBody, JsonObject::class.java)!!
            jsonError.safeGetString("detail").ifEmpty { "Upload failed" }
        } catch (e: Exception) {
            "Upload failed: ${response.code}"
        }
        onError(errorMessage)
    }
}
