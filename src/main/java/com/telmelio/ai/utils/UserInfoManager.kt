/*
 * Keeps the user's profile as one JSON string under the userinfo key in MMKVManager, and rereads
 * and reparses it on every call. Getters return empty strings for missing fields. Updates read the
 * whole object, change one field and write it all back, so the other fields are kept.
 */
package com.telmelio.ai.utils

import org.json.JSONObject

object UserInfoManager {
    private const val USER_INFO_KEY = "userinfo"
    
    private fun getUserInfo(): JSONObject {
        return try {
            // A missing or unparseable stored value yields an empty object, so readers see
            // defaults instead of an error.
            val jsonString = MMKVManager.getV(USER_INFO_KEY) ?: "{}"
            JSONObject(jsonString)
        } catch (e: Exception) {
            JSONObject()
        }
    }
    
    private fun saveUserInfo(userInfo: JSONObject) {
        MMKVManager.saveKV(USER_INFO_KEY, userInfo.toString())
    }
    
    fun getAvatarUrl(): String {
        return getUserInfo().optString("picture", "")
    }
    
    fun getNickname(): String {
        // A blank or absent nickname shows the fixed "PIN AI Pioneer" label.
        return getUserInfo().optString("nickname", "").ifBlank { "PIN AI Pioneer" }
    }
    
    fun getEmail(): String {
        return getUserInfo().optString("email", "")
    }

    fun getInviteCode(): String {
        return getUserInfo().optString("invite_code", "")
    }
    
    fun updateNickname(nickname: String) {
        val userInfo = getUserInfo()
        userInfo.put("nickname", nickname)
        saveUserInfo(userInfo)
    }
    
    fun updateAvatarUrl(avatarUrl: String) {
        val userInfo = getUserInfo()
        userInfo.put("picture", avatarUrl)
        saveUserInfo(userInfo)
    }
}
