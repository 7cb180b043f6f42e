/*
 * Wraps a Context whose base can be swapped later by writing ContextWrapper's private mBase field
 * through reflection.
 */
package com.telmelio.ai.utils

import android.content.Context
import android.content.ContextWrapper
import android.util.Log

/**
 * Context Wrapper that allows modifying the base context
 */
class MutableContextWrapper(base: Context) : ContextWrapper(base) {
    fun setBaseContext(newBase: Context) {
        try {
            // attachBaseContext refuses a second base, so the field is set directly; if reflection
            // fails, the old base stays in use.
            val baseField = ContextWrapper::class.java.getDeclaredField("mBase")
            baseField.isAccessible = true
            baseField.set(this, newBase)
            Log.d(TAG, "Base context updated successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update base context via reflection", e)
        }
    }
    
    companion object {
        private const val TAG = "MutableContextWrapper"
    }
}
