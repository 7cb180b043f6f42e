package com.telmelio.ai.viewmodel

private const val CACHE_KEY_AI_INFO = "cache_key_ai_info"
/**
 * The string omits "godnode"; anything stored is keyed by this exact value.
 */
private const val MMKV_KEY_GODNODE_SESSION_ID = "mmkv_key_session_id"
private const val TAG = "MyAIViewModel"
