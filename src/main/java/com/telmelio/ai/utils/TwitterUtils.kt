/*
 * Opens the tweet-compose web intent with the given text filled in. It hands the VIEW intent to
 * whatever app claims the link and logs any failure instead of throwing.
 */
package com.telmelio.ai.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log

/**
 * Twitter/X相关工具类
 */
object TwitterUtils {
    
    private const val TAG = "TwitterUtils"
    
    /**
     * 启动Twitter app并预填文本内容
     * 
     * @param context Android Context
     * @param text 要在Twitter中预填的文本内容
     */
    fun launchTwitterWithText(context: Context, text: String) {
        try {
            Log.d(TAG, "Launching Twitter app with text: '${text.take(50)}...'")
            
            // URL编码文本内容
            val encodedText = Uri.encode(text)
            // Uri.encode escapes spaces, ampersands and other reserved characters, so the whole
            // text stays inside the text parameter.
            val twitterUrl = "https://twitter.com/intent/tweet?text=$encodedText"
            
            Log.d(TAG, "Twitter URL: $twitterUrl")
            
            // 尝试打开Twitter应用
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl))
            // The context may not be an Activity, and starting an activity from such a context
            // without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            
            // 检查是否有应用可以处理这个intent
            val packageManager = context.packageManager
            val activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            
            if (activities.isNotEmpty()) {
                context.startActivity(intent)
                Log.d(TAG, "Successfully launched Twitter app")
            } else {
                // 查询为空时仍尝试启动
                Log.w(TAG, "No app found to handle Twitter deep link")
                // If no activity can take the intent, startActivity throws
                // ActivityNotFoundException, and the catch below logs it.
                context.startActivity(intent)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error launching Twitter app", e)
        }
    }
}
