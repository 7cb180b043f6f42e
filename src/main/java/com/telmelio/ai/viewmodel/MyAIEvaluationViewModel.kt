/*
 * Private constants for a log tag and an AI info cache key.
 */
package com.telmelio.ai.viewmodel

private const val TAG = "AIEvaluationViewModel"
private const val CACHE_KEY_AI_INFO = "cache_key_ai_info"
