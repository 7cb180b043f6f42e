/*
 * Posts an empty JSON object to /user/pin_id/create and hands back the outcome through two Ref
 * holders instead of a return value. The (pin_id, message) pair or the failure goes into
 * requestResult, and only then does requestCompleted become true.
 */
package com.telmelio.ai.viewmodel

import android.util.Log
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref

private suspend fun MyAIViewModel.requestPinIdCreation(
    requestResult: Ref.ObjectRef<Result<Pair<String, String>>>,
    requestCompleted: Ref.BooleanRef
) {
    try {
        val result = okHttpUtil.post("/user/pin_id/create", JsonObject())

        if (result.isSuccess) {
            val responseBody = result.getOrThrow()
            Log.d("MyAIViewModel", "PIN ID creation successful")
            
            // A missing pin_id or message becomes an empty string.
            val pinId = responseBody.get("pin_id")?.asString ?: ""
            val message = responseBody.get("message")?.asString ?: ""
            
            requestResult.element = Result.success(Pair(pinId, message))
            requestCompleted.element = true
        }
        
        val exception = result.exceptionOrNull()
        if (exception != null) {
            Log.e("MyAIViewModel", "Failed to create PIN ID: ${exception.message}")
            requestResult.element = Result.failure(exception)
            requestCompleted.element = true
        }
    } catch (e: Exception) {
        // Thrown errors, including ones from reading fields, also end as a failure.
        Log.e("MyAIViewModel", "Exception in PIN ID creation request", e)
        requestResult.element = Result.failure(e)
        requestCompleted.element = true
    }
}
