/*
 * Persists settings, tokens and cached AI recommendation data in one MMKV store, which initialize
 * opens and which must be opened before any other call because kv is lateinit. Save and get pairs
 * share fixed key strings, and the getters fall back to null, 0, false or 60 when a key is absent.
 * logAllTokens prints every stored key with a shortened value. clearAllTokens wipes the store but
 * carries the test-environment flag across the wipe.
 */
package com.telmelio.ai.utils

import android.content.Context
import android.util.Log
import com.tencent.mmkv.MMKV

object MMKVManager {

    private const val MMKV_ID = "account_tokens"

    // Data Connector token 前缀
    private const val PREFIX_DATACONNECTOR = "dc_token_"
    private const val PREFIX_DATACONNECTOR_REFRESH = "dc_refresh_"
    private const val PREFIX_DATACONNECTOR_EXPIRE = "dc_expire_"
    private const val TAG = "MMKVManager"

    /**
     * Calling any method that touches kv before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var kv: MMKV

    fun initialize(context: Context) {
        MMKV.initialize(context)

    kv = MMKV.mmkvWithID(MMKV_ID)
    }

    fun <T> saveKV(key:String,value:T){
        // Dispatches on the runtime type to the matching encode overload; a null value or any
        // other type throws IllegalArgumentException.
        when(value){
            is String
            ->kv.encode(key,value)
            is Int
            ->kv.encode(key,value)
            is Long
            ->kv.encode(key,value)
            is Float
            ->kv.encode(key,value)
            is  Double
            ->kv.encode(key,value)
            is Boolean
            ->kv.encode(key,value)
            else -> throw IllegalArgumentException("Unsupported type: ${value?.javaClass}")
        }
        Log.d(TAG, "Saved key-value pair: $key = $value")
    }
    fun getV(key: String): String?=kv.decodeString(key)
    fun getBooleanV(key:String ,defaultValue:Boolean=false): Boolean= kv.decodeBool(key,defaultValue)
    fun removeKV(key:String){
        kv.removeValueForKey(key)
        Log.d(TAG, "Removed value for key: $key")
    }
    /**
     * A stored empty string counts as absent, the same as a missing key.
     */
    fun hasK(key: String): Boolean=!kv.decodeString(key).isNullOrEmpty()

    fun saveVallanixAccessToken(token:String){
        kv.encode("vallanix_access_token",token)
        Log.d(TAG,"Token saved for vallanix_access_token")
        // Every access-token save also dumps all stored keys to the log.
        logAllTokens()
    }

    fun getVallanixAccessToken():String?{
        return kv.decodeString("vallanix_access_token")
    }

    fun removeVallanixAccessToken(){
        kv.removeValueForKey("vallanix_access_token")
    }

    // 检查是否有有效的access token
    fun hasAccessToken(accountId: String): Boolean{
        // Looks up the key formed from accountId followed by _token, and treats an empty value as
        // absent.
        return !kv.decodeString("${accountId}_token").isNullOrEmpty()
    }

    // 保存/获取Data Connector列表
    fun saveDataConnectorList(data: String) {
        kv.encode("data_connector_list", data)
    }
    
    fun getDataConnectorList(): String? {
        return kv.decodeString("data_connector_list")
    }

    // 调试方法：打印所有存储的token
    fun logAllTokens() {
        Log.d(TAG, "=== Current Stored Tokens ===")
        val allKeys = kv.allKeys()
        // The safe call skips the loop when allKeys returns null.
        allKeys?.forEach { key ->
            val value = kv.decodeString(key)
            // 只显示前10个字符，保护隐私
            val displayValue = value?.take(10)?.plus("...") ?: "null"
            Log.d(TAG, "Key: $key, Value: $displayValue")
        }
        Log.d(TAG, "=========================")
    }

    // 清理所有tokens
    fun clearAllTokens() {
        // 保存测试环境设置
        val wasTestEnvironment = getBooleanV("use_test_environment", false)
        
        // clearAll removes every key in this store, not just tokens, so the flag is read before
        // the wipe and written back after it; false needs no restore because it is the getter's
        // default.
        kv.clearAll()
        
        // 恢复测试环境设置
        if (wasTestEnvironment) {
            saveKV("use_test_environment", true)
        }
        
        Log.d(TAG, "All tokens cleared while preserving environment settings")
    }

    // 获取所有存储的key
    fun getAllKeys(): Array<String> {
        // Returns an empty array rather than null when the store reports no keys.
        return kv.allKeys() ?: arrayOf()
    }

    // 刷新token相关方法
    fun saveRefreshToken(token: String) {
        kv.encode("refresh_token", token)
    }

    fun getRefreshToken(): String? {
        return kv.decodeString("refresh_token")
    }

    fun saveTokenExpireTime(expireTime: Long) {
        kv.encode("token_expire_time", expireTime)
    }

    fun getTokenExpireTime(): Long {
        // Returns 0 when no expiry time has been saved.
        return kv.decodeLong("token_expire_time", 0)
    }

    // AI 推荐命令列表缓存
    fun saveRecommendationCommands(commands: String) {
        kv.encode("ai_recommendation_commands", commands)
        Log.d(TAG, "AI recommendation commands cached")
    }

    fun getRecommendationCommands(): String? {
        return kv.decodeString("ai_recommendation_commands")
    }

    fun saveRecommendationTimestamp(timestamp: Long) {
        kv.encode("ai_recommendation_timestamp", timestamp)
    }

    fun getRecommendationTimestamp(): Long {
        // Returns 0 when no timestamp has been saved.
        return kv.decodeLong("ai_recommendation_timestamp", 0)
    }
    
    fun saveRecommendationCacheKey(key: String) {
        kv.encode("ai_recommendation_cache_key", key)
    }
    
    fun getRecommendationCacheKey(): String? {
        return kv.decodeString("ai_recommendation_cache_key")
    }
    
    // 保存转录剩余时长
    fun saveRemainingDuration(duration: Int) {
        kv.encode("transcription_remaining_duration", duration)
        Log.d(TAG, "Saved remaining duration: $duration seconds")
    }
    
    // 获取保存的剩余时长
    fun getRemainingDuration(): Int {
        return kv.decodeInt("transcription_remaining_duration", 60) // 默认60秒
    }
}
