package com.telmelio.ai.viewmodel

import android.util.Log
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModel

/**
 * Polymarket 页面的 ViewModel
 * 用于缓存已配置的 WebView 实例
 */
class PolymarketViewModel : ViewModel() {
    
    companion object {
        private const val TAG = "PolymarketViewModel"
    }
    
    // 缓存的 WebView 实例
    var cachedWebView: WebView? = null
        private set
    
    // 是否已配置过
    var isConfigured: Boolean = false
        private set
    
    // 缓存的 URL
    var loadedUrl: String? = null
        private set
    
    /**
     * 缓存 WebView 实例
     * @param webView 已配置的 WebView 实例
     * @param url WebView 加载的 URL
     */
    fun setCachedWebView(webView: WebView, url: String) {
        // 如果旧的 WebView 存在且不同，先销毁旧的
        if (cachedWebView != null && cachedWebView !== webView) {
            Log.d(TAG, "Destroying old cached WebView before caching new one")
            // The identity check above keeps a re-cached instance from destroying itself while
            // still in use.
            destroyWebView(cachedWebView!!)
        }
        
        cachedWebView = webView
        loadedUrl = url
        isConfigured = true
        Log.d(TAG, "WebView cached successfully for URL: $url")
    }
    
    /**
     * 销毁 WebView 实例
     */
    private fun destroyWebView(webView: WebView) {
        try {
            // 从视图层级中移除
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.stopLoading()
            webView.clearHistory()
            // A no-op client replaces the old one so no callbacks reach it during teardown.
            webView.webViewClient = object : WebViewClient() {}
            webView.webChromeClient = null
            webView.destroy()
        } catch (e: Exception) {
            Log.e(TAG, "Error destroying WebView", e)
        }
    }
    
    /**
     * 判断是否可以复用缓存的 WebView
     * @param url 当前要加载的 URL
     * @return 如果可以复用返回 true
     */
    fun canReuse(url: String): Boolean {
        // Reuse needs an exact URL match; isConfigured is not checked here.
        return cachedWebView != null && loadedUrl == url
    }
    
    /**
     * 当 ViewModel 被清除时销毁缓存的 WebView
     */
    override fun onCleared() {
        super.onCleared()
        Log.d(TAG, "onCleared() - Destroying cached WebView")
        cachedWebView?.let {
            destroyWebView(it)
            Log.d(TAG, "WebView destroyed successfully")
        }
        // After reset, canReuse returns false for every URL.
        cachedWebView = null
        isConfigured = false
        loadedUrl = null
    }
}
