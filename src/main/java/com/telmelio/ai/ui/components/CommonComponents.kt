/*
 * Shared Compose pieces for app screens, plus an Activity extension that lets the window draw
 * behind transparent system bars. PageScaffold stacks a full-screen background image, a back-arrow
 * row with an optional centered title, and the caller's content below them. AccountCard shows an
 * account's logo and name, and picks its right-hand side from the account status. AuthUriHandler
 * and ErrorHandler react to one-shot nullable values inside a LaunchedEffect keyed on the value,
 * then call a consumed callback so the caller can clear it. TelegramWebViewHandler shows the
 * Telegram auth modal only while its flag and URL allow it.
 */
package com.telmelio.ai.ui.components

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.telmelio.ai.R
import com.telmelio.ai.viewmodel.AccountStatus
import com.telmelio.ai.viewmodel.ConnectAccount

@Composable
fun ArrowBack(
        modifier: Modifier = Modifier,
        onClick: () -> Unit,
) {
    // The caller's modifier comes first and clickable is added after it, so the caller decides the
    // size; PageScaffold passes 30dp.
    Image(
            painter = painterResource(id = R.drawable.arrow_back),
            contentDescription = "Back",
            modifier = modifier.clickable(onClick = onClick)
    )
}

@Composable
fun BackgroundImage(
        imageRes: Int,
        content: @Composable () -> Unit,
) {
    // Box draws its children in order, so the image is painted first and the content sits on top
    // of it.
    Box(modifier = Modifier.fillMaxSize()) {
        // FillBounds stretches the image to the whole screen without keeping its aspect ratio, so
        // the image may distort on screens with a different shape.
        Image(
                painter = painterResource(id = imageRes),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
        )
        content()
    }
}

/**
 * Helper function to set window flags for full-screen backgrounds,
 * ensuring the app draws behind system bars on all API levels.
 */
fun Activity.setFullScreenWindowFlags() {
    // Let content draw behind system bars
    WindowCompat.setDecorFitsSystemWindows(window, false)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // On API 30 and above, the platform window method is also called directly, next to the
        // compat call above.
        window.setDecorFitsSystemWindows(false)
    }
    // Transparent bars
    window.statusBarColor = Color.Transparent.toArgb()
    // Transparent bar colors let the background drawn behind the bars show through.
    window.navigationBarColor = Color.Transparent.toArgb()
    // Below API 30, the system bar background flag must be set for the colors above to take
    // effect. Clearing the translucent status flag stops the system's own tinted scrim from
    // covering the status bar.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        @Suppress("DEPRECATION")
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }
}

/**
 * Pads the page with the PagePadding values and places the header row above the content box, all
 * on top of the background image.
 */
@Composable
fun PageScaffold(
        backgroundRes: Int,
        onBackClick: () -> Unit,
        title: String? = null,
        content: @Composable () -> Unit
) {
    BackgroundImage(imageRes = backgroundRes) {
        Column(
                modifier = Modifier
                        .fillMaxSize()
                        .padding(
                                start = PagePadding.horizontal,
                                top = PagePadding.top,
                                end = PagePadding.horizontal,
                                bottom = PagePadding.bottom
                        ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
            // The header row has a fixed 30dp height to match the arrow, so the content starts at
            // the same offset with or without a title.
            Row(
                    modifier = Modifier
                            .fillMaxWidth()
                            .height(30.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
            ) {
            ArrowBack(
                    modifier = Modifier.size(30.dp), // Explicitly add the desired size
                    onClick = onBackClick
            )

                if (title != null) {
                    // weight(1f) gives the title the width left after the arrow. The 46dp end
                    // padding equals the 30dp arrow plus the 16dp start padding, so the centered
                    // text is centered on the full row width rather than on the space after the
                    // arrow.
                    Text(
                            modifier = Modifier
                                    .weight(1f)
                                    .padding(start = 16.dp, end = 46.dp),
                            text = title,
                            style = TextStyle(
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    letterSpacing = 0.sp
                            ),
                            color = Color(4280033061),
                            textAlign = TextAlign.Center
                    )
                }
            }

            // The 16dp gap below the header is added only when a title is shown; without a title
            // the content starts right under the arrow row.
            Box(
                    modifier = Modifier
                            .fillMaxSize()
                            .padding(top = if (title != null) 16.dp else 0.dp)
            ) {
                content()
            }
        }
    }
}

@Composable
fun AccountCard(
    account: ConnectAccount,
    onClick: () -> Unit
) {
    // The clip comes before clickable, so the touch ripple stays inside the 16dp rounded corners.
    // The white container is 75% opaque, so the page background shows through faintly.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.75f)),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Coil loads the logo from account.logo with a crossfade. It is cropped to a 45dp
                // square with 12dp corners, so logos of any aspect ratio fill the same slot.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(account.logo)
                        .crossfade(true)
                        .build(),
                    contentDescription = account.name,
                    modifier = Modifier
                        .size(45.dp)
                        .clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop
                )
                Text(
                    text = account.name,
                    color = Color(4280033061),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // The right side depends on the status: ACTIVE shows only a badge, EXPIRED shows a
            // badge and a next arrow, and PENDING shows a "Connect" label and a next arrow.
            when (account.status) {
                AccountStatus.ACTIVE -> {
                    Row(
                        modifier = Modifier.height(18.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The badge Surface has a fixed 18dp height, the same as its row, so the
                        // 11sp text inside stays vertically bounded.
                        Surface(
                            modifier = Modifier.height(18.dp),
                            shape = RoundedCornerShape(8.dp),
                            color = Color(4282631847)
                        ) {
                            accountCardStatusContent(account = account)
                        }
                    }
                }
                AccountStatus.EXPIRED -> {
                    Row(
                        modifier = Modifier.height(18.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Surface(
                            modifier = Modifier.height(18.dp),
                            shape = RoundedCornerShape(8.dp),
                            color = Color(4294943339)
                        ) {
                            expiredStatusContent()
                        }
                        // The next arrow appears for EXPIRED and PENDING but not for ACTIVE.
                        Icon(
                            painter = painterResource(id = R.drawable.arrow_next),
                            contentDescription = "Next",
                            modifier = Modifier.size(25.dp),
                            tint = Color(4280033061)
                        )
                    }
                }
                AccountStatus.PENDING -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Connect",
                            color = Color(4292959462),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 15.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(vertical = 2.dp)
                        )
                        Icon(
                            painter = painterResource(id = R.drawable.arrow_next),
                            contentDescription = "Next",
                            modifier = Modifier.size(25.dp),
                            tint = Color(4280033061)
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun AuthUriHandler(
    authUri: Uri?,
    onAuthUriConsumed: () -> Unit,
    onResetLoading: () -> Unit,
    screenName: String = "Screen"
) {
    val context = LocalContext.current

    // The effect restarts whenever authUri changes and does nothing while it is null. Every path
    // below calls onAuthUriConsumed, so a caller that clears the value can set the same URI again
    // later and have it change the key and launch again.
    LaunchedEffect(authUri) {
        Log.i("okhttputil", "LaunchedEffect authUri: $authUri")
        authUri?.let { uri ->
            try {
                // Try Custom Tabs first
                val customTabsIntent = CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .setStartAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    .setExitAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    .build()

                // Force new tab creation
                customTabsIntent.intent.putExtra("com.google.android.apps.chrome.EXTRA_OPEN_NEW_INCOGNITO_TAB", true)
                customTabsIntent.intent.putExtra("create_new_tab", true)

                // launchUrl can throw, for example when no app can handle the intent. In that case
                // control moves to the catch below, and onAuthUriConsumed is not called twice.
                customTabsIntent.launchUrl(context, uri)
                onAuthUriConsumed()
            } catch (e: Exception) {
                Log.e("AuthUriHandler", "Failed to launch Custom Tab from $screenName, falling back to default browser: ${e.message}")
                // Fallback to regular intent if Custom Tabs fail
                try {
                    // The fallback opens the URI with a plain ACTION_VIEW intent in whatever app
                    // handles it.
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    context.startActivity(intent)
                    onAuthUriConsumed()
                } catch (fallbackError: Exception) {
                    Log.e("AuthUriHandler", "Failed to start OAuth activity from $screenName: ${fallbackError.message}")
                    // Only when both the Custom Tab and the fallback fail does onResetLoading run,
                    // so the caller can end its loading state.
                    onAuthUriConsumed()
                    onResetLoading()
                }
            }
        }
    }
}

@Composable
fun ErrorHandler(
    error: String?,
    onErrorConsumed: () -> Unit,
    screenName: String = "Screen"
) {
    val context = LocalContext.current

    // A Toast is shown once for each new error value. onErrorConsumed lets the caller clear the
    // value so that the same message can be shown again later.
    LaunchedEffect(error) {
        error?.let { errorMessage ->
            Log.e("ErrorHandler", "Showing error in $screenName: $errorMessage")
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
            onErrorConsumed()
        }
    }
}

@Composable
fun TelegramWebViewHandler(
    showWebView: Boolean,
    oauthUrl: String?,
    onAuthCallback: (Uri) -> Unit,
    onWebViewDismiss: () -> Unit,
    screenName: String = "Screen"
) {
    // The modal is shown only when the flag is true and the URL is neither null nor empty. The
    // null check also smart-casts oauthUrl to String for the url parameter. When the condition
    // turns false, the modal leaves composition.
    if (showWebView && !oauthUrl.isNullOrEmpty()) {
        TelegramAuthWebViewModal(
            url = oauthUrl,
            onAuthCallback = { uri ->
                // The callback URI carries auth data, so it is not logged
                Log.d("TelegramWebViewHandler", "Telegram WebView auth callback received in $screenName")
                onAuthCallback(uri)
            },
            onClose = {
                Log.d("TelegramWebViewHandler", "Telegram WebView closed by user in $screenName")
                onWebViewDismiss()
            }
        )
    }
}

/**
 * Badge label for the ACTIVE state, drawn inside the Surface in AccountCard. For example,
 * connected = 3 gives "3 Connected", while connected = 1 or 0 gives plain "Connected".
 */
@Composable
fun accountCardStatusContent(account: ConnectAccount) {
    // Badge text for an ACTIVE account: the number of connected accounts when there are several.
    Text(
        text = if (account.connected > 1) "${account.connected} Connected" else "Connected",
        color = Color.White,
        fontSize = 11.sp,
        modifier = Modifier.padding(horizontal = 10.dp)
    )
}

@Composable
fun expiredStatusContent() {
    // EXPIRED badge label, using the same white 11sp text and 10dp horizontal padding as the
    // active badge, so both badges have the same shape and differ only in Surface color and text.
    Text(text = "Expired", color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 10.dp))
}
