package com.telmelio.ai.ui.screens

import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.telmelio.ai.ui.components.ArrowBack
import com.telmelio.ai.viewmodel.PolymarketViewModel
import org.koin.androidx.compose.koinViewModel

/**
 * The prediction page in a WebView. The view model keeps the configured WebView, so returning to
 * the tab with the same URL shows the loaded page again. The back arrow goes back in the page's
 * history first, then calls onBackClick.
 */
@Composable
fun PolymarketWebViewScreen(modifier: Modifier = Modifier, initialUrl: String, onBackClick: () -> Unit) {
    val viewModel: PolymarketViewModel = koinViewModel()
    var webView: WebView? = null
    Box(modifier) {
        AndroidView(
            factory = { context ->
                val cached = viewModel.cachedWebView?.takeIf { viewModel.canReuse(initialUrl) }
                (cached?.parent as? ViewGroup)?.removeView(cached)
                cached ?: WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = WebViewClient()
                    loadUrl(initialUrl)
                    viewModel.setCachedWebView(this, initialUrl)
                }
            },
            update = { webView = it },
            modifier = Modifier.fillMaxSize()
        )
        ArrowBack(modifier = Modifier.padding(start = 16.dp, top = 48.dp).size(30.dp)) {
            webView?.takeIf { it.canGoBack() }?.goBack() ?: onBackClick()
        }
    }
}
