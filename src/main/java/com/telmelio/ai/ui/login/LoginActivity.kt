/*
 * Runs the login screen and finishes the web login and logout flows that return through deep
 * links. Compose state fields choose between the login screen and an embedded browser, and either
 * login route opens the web login page. When the page redirects back, onCreate or onNewIntent
 * passes the intent to handleCallback, which routes by URI host. A login callback stores the
 * returned tokens, swaps them on the server for the app's own tokens, persists the account data
 * and opens MainActivity. A logout callback wipes the stored account data.
 */
package com.telmelio.ai.ui.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.telmelio.ai.MainActivity
import com.telmelio.ai.R
import com.telmelio.ai.ui.components.setFullScreenWindowFlags
import com.telmelio.ai.utils.AccountDataCleaner
import com.telmelio.ai.utils.InAppBrowserUtil
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.OkHttpUtil
import com.telmelio.ai.utils.TestEnvironmentManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The KoinComponent interface lets okHttpUtil be resolved by inject() without constructor
 * injection, which an Android-created activity cannot use.
 */
class LoginActivity : ComponentActivity(), KoinComponent {

    private val okHttpUtil: OkHttpUtil by inject()

    /**
     * These fields are Compose snapshot state, so writing them from callbacks or coroutines
     * recomposes the content set in onCreate.
     */
    private var isLoading by mutableStateOf(false)
    private var showInAppBrowser by mutableStateOf(false)
    private var inAppBrowserUrl by mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullScreenWindowFlags()

        setContent {
            // Only one of the two screens is shown at a time, and closing the browser only clears
            // the flag, so inAppBrowserUrl keeps its last value until it is next set.
            if (showInAppBrowser) {
                InAppBrowserUtil.InAppBrowser(
                    url = inAppBrowserUrl,
                    onClose = { showInAppBrowser = false }
                )
            } else {
                LoginScreen(
                    isLoading = isLoading,
                    onNativeLogin = { openLoginWithCustomTabs() },
                    onInAppBrowser = { url ->
                        inAppBrowserUrl = url
                        showInAppBrowser = true
                    }
                )
            }
        }
        // A callback that starts this activity afresh (DeepLinkRouterActivity) is handled too.
        handleCallback(intent)
    }

    // Deep-link callbacks coming back from the web login/logout flow
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // onNewIntent does not call setIntent, so getIntent() still returns the intent that first
        // created the activity, and finish() reads is_reauth from that intent.
        handleCallback(intent)
    }

    /**
     * A null intent, a URI with another scheme, or any host other than the two handled ones is
     * ignored with no feedback.
     */
    private fun handleCallback(intent: Intent?) {
        intent?.data?.let { uri ->
            if (uri.scheme == "pinaidemo") {
                when (uri.host) {
                    "login_callback" -> {
                        handleLoginCallback(uri)
                    }

                    "logout_callback" -> {
                        handleLogoutCallback()
                    }
                }
            }
        }
    }


    override fun finish() {
        super.finish()
        // The exit animation is applied after super.finish() and only when the launching intent
        // carried is_reauth set to true.
        if (intent.getBooleanExtra("is_reauth", false)) {
            overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom)
        }
    }

    // Falls back to the in-app browser when Custom Tabs cannot be opened
    private fun openLoginWithCustomTabs() {
        try {
            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setUrlBarHidingEnabled(true)
                .build()

            // launchUrl starts an activity, so a device with no app able to handle the URL throws
            // here and the catch below falls back.
            customTabsIntent.launchUrl(this, Uri.parse(TestEnvironmentManager.local("https://agent.sample-app.example/native-login")))
            Log.d("VALLANIX", "Opened login with Custom Tabs")
        } catch (e: Exception) {
            // The fallback loads the same address in the embedded browser by setting both state
            // fields, which swaps the screen on the next recomposition.
            Log.e("VALLANIX", "Failed to open Custom Tabs for login", e)
            inAppBrowserUrl = TestEnvironmentManager.local("https://agent.sample-app.example/native-login")
            showInAppBrowser = true
        }
    }

    private fun handleLogoutCallback() {
        Log.d("VALLANIX", "Processing logout callback")

        try {
            // Whether clearing succeeds or throws, the loading flag is reset and the logged-out
            // toast is still shown.
            AccountDataCleaner.clearAllAccountData(this)
            Log.d("VALLANIX", "✅ All account data cleared via logout callback")
        } catch (e: Exception) {
            Log.e("VALLANIX", "❌ Error clearing account data", e)
        }

        isLoading = false
        Toast.makeText(this, "Successfully logged out", Toast.LENGTH_SHORT).show()
    }

    /**
     * The outer try covers only the synchronous part, such as a malformed info JSON string;
     * exceptions inside the launched coroutine are handled by that coroutine's own try.
     */
    private fun handleLoginCallback(uri: Uri) {
        try {
            val infoParam = uri.getQueryParameter("info")
            val tokenParam = uri.getQueryParameter("token")
            val refreshTokenParam = uri.getQueryParameter("refresh_token")

            // All three query parameters must be present; if any is missing the callback is
            // dropped silently and no toast is shown.
            if (infoParam != null && tokenParam != null && refreshTokenParam != null) {
                val infoJson = JSONObject(infoParam)
                // optString returns an empty string when "id" is absent, so an empty value can be
                // stored as the DID.
                val did = infoJson.optString("id")
                Log.d("VALLANIX privy  info", infoParam)
                Log.d("VALLANIX privy DID", did)

                // These values are saved before the exchange request, so they stay stored even
                // when the exchange later fails.
                MMKVManager.saveKV("login_privy_token", tokenParam)
                MMKVManager.saveKV("login_privy_refreshToken", refreshTokenParam)
                MMKVManager.saveKV("privy_did", did)

                // Exchange the login token for the app's own access/refresh tokens
                lifecycleScope.launch {
                    isLoading = true
                    try {
                        val exchangeResult =
                            okHttpUtil.post(
                                "/passport/login/privy",
                                "{}",
                                headers = mapOf("Authorization" to "Bearer $tokenParam")
                            )
                        // onFailure is inline, so the suspending withContext call and the
                        // return@launch that ends the coroutine are both allowed inside its
                        // lambda.
                        exchangeResult.onFailure { e ->
                            withContext(Dispatchers.Main) {
                                isLoading = false
                                Toast.makeText(
                                    this@LoginActivity,
                                    "VALLANIX Login Fail: " + e.message,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            return@launch
                        }
                        // This point is reached only on success, so getOrThrow returns the parsed
                        // object. The response is a Gson JsonObject, and get() returns null for a
                        // missing key, so a missing access_token, refresh_token, expired_in or
                        // invite_code makes the next lines throw and leads to the login-failure
                        // toast.
                        val exchangeJson = exchangeResult.getOrThrow()
                        val clawdAccessToken = exchangeJson.get("access_token").asString
                        val clawdRefreshToken = exchangeJson.get("refresh_token").asString
                        val tokenExpiredIn = exchangeJson.get("expired_in").asLong

                        val inviteCode = exchangeJson.get("invite_code").asString

                        // Unlike invite_code, inviter is optional: a missing or JSON-null value
                        // becomes an empty string.
                        val inviter =
                            if (exchangeJson.has("inviter") && !exchangeJson.get("inviter").isJsonNull) {
                                exchangeJson.get("inviter").asString
                            } else ""

                        Log.d("VALLANIX", "inviteCode: $inviteCode")
                        Log.d("VALLANIX", "inviter: $inviter")
                        // The current and primary account objects are optional, and each is stored
                        // as raw JSON. The DID inside each is stored only when present and not
                        // null.
                        if (exchangeJson.has("current_login_account") && !exchangeJson.get("current_login_account").isJsonNull) {
                            val currentLoginAccountObj =
                                exchangeJson.getAsJsonObject("current_login_account")
                            MMKVManager.saveKV(
                                "current_login_account",
                                currentLoginAccountObj.toString()
                            )

                            if (currentLoginAccountObj.has("privy_did") && !currentLoginAccountObj.get(
                                    "privy_did"
                                ).isJsonNull
                            ) {
                                val privyDid = currentLoginAccountObj.get("privy_did").asString
                                MMKVManager.saveKV("login_privy_did", privyDid)
                                Log.d(
                                    "VALLANIX",
                                    "Saved login_privy_did from current_login_account: $privyDid"
                                )
                            }

                            Log.d("VALLANIX", "Saved current_login_account: $currentLoginAccountObj")
                        }

                        if (exchangeJson.has("primary_account") && !exchangeJson.get("primary_account").isJsonNull) {
                            val primaryAccountObj =
                                exchangeJson.getAsJsonObject("primary_account")
                            MMKVManager.saveKV(
                                "primary_account",
                                primaryAccountObj.toString()
                            )

                            if (primaryAccountObj.has("privy_did") && !primaryAccountObj.get("privy_did").isJsonNull) {
                                val primaryPrivyDid = primaryAccountObj.get("privy_did").asString
                                MMKVManager.saveKV("primary_privy_did", primaryPrivyDid)
                                Log.d("VALLANIX", "Saved primary_privy_did from primary_account: $primaryPrivyDid")
                            }

                            Log.d("VALLANIX", "Saved primary_account: $primaryAccountObj")
                        }
                        val currentTimeMillis = System.currentTimeMillis()
                        MMKVManager.saveVallanixAccessToken(clawdAccessToken)
                        MMKVManager.saveRefreshToken(clawdRefreshToken)
                        // expired_in is read as seconds and turned into an absolute time in
                        // milliseconds. For example, 3600 at a current time of 1,000,000 ms stores
                        // 1,000,000 + 3,600,000 = 4,600,000.
                        MMKVManager.saveTokenExpireTime(currentTimeMillis + (tokenExpiredIn * 1000))

                        MMKVManager.saveKV("userinfo", exchangeJson.toString())
                        MMKVManager.saveKV("inviteCode", inviteCode)
                        MMKVManager.saveKV("inviter", inviter)
                        // The flag is stored as the string "true" through the generic key-value
                        // call, not as a boolean.
                        MMKVManager.saveKV("fresh_login", "true")

                        // A failure here must not block the login
                        try {
                            // This request runs only after every token and account value has been
                            // stored. Its result is only logged, and the surrounding catch keeps a
                            // thrown error from reaching the outer failure handler.
                            val createTasksResult = okHttpUtil.post(
                                "/data-sync/tasks/create",
                                "{}"
                            )
                            if (createTasksResult.isSuccess) {
                                Log.d("LoginActivity", "data-sync/tasks/create API call successful: ${createTasksResult.getOrNull()}")
                            }
                            createTasksResult.onFailure { e ->
                                Log.e("LoginActivity", "Failed to call data-sync/tasks/create API", e)
                            }
                        } catch (e: Exception) {
                            Log.e("LoginActivity", "Exception when calling data-sync/tasks/create API", e)
                        }

                        // lifecycleScope launches on the main dispatcher by default, so this
                        // switch does not change threads, but it keeps the UI work explicitly on
                        // main.
                        withContext(Dispatchers.Main) {
                            isLoading = false
                            startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                            // finish() is the overridden version, so a re-authentication launch
                            // gets the slide-out animation after MainActivity is started.
                            finish()
                        }
                    } catch (e: Exception) {
                        // Any exception thrown during the exchange or while reading its fields
                        // ends here, and nothing stored before the throw is rolled back.
                        Log.e("VALLANIX", "Exception during token exchange", e)
                        withContext(Dispatchers.Main) {
                            isLoading = false
                            Toast.makeText(
                                this@LoginActivity,
                                "VALLANIX Login Fail " + e.message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                }
            }
        } catch (e: Exception) {
            // The failure toast here has no error message, unlike the toasts inside the coroutine.
            e.printStackTrace()
            Toast.makeText(
                this,
                "VALLANIX Login Fail",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
